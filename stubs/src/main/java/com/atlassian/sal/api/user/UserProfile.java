/*
 * Stand-in for the host product's API, which no registry serves: only the members this plug-in
 * and the host program in stubs/ call.
 */
package com.atlassian.sal.api.user;

import java.net.URI;

public interface UserProfile {

    UserKey getUserKey();

    String getUsername();

    /** Null when the user has no picture. */
    URI getProfilePictureUri(int width, int height);
}
