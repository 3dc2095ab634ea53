/*
 * Stand-in for the host product's API, which no registry serves: only the members this plug-in
 * and the host program in stubs/ call.
 */
package com.atlassian.sal.api.user;

import jakarta.servlet.http.HttpServletRequest;

public interface UserManager {

    /** The logged-in user of the request, or null when anonymous. */
    UserProfile getRemoteUser(HttpServletRequest request);

    /** Null when no user has this key. */
    UserProfile getUserProfile(UserKey userKey);

    /** Null when no user has this name. */
    UserProfile getUserProfile(String username);

    boolean isSystemAdmin(UserKey userKey);

    boolean isAdmin(UserKey userKey);
}
