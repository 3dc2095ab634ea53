/*
 * Stand-in for the host product's API, which no registry serves: only the members this plug-in
 * and the host program in stubs/ call.
 */
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.UserWithAttributes;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DirectoryManager {

    /** The names of all users of the directory. */
    List<String> searchUsers(long directoryId);

    /** Null when the directory holds no user of that name. */
    UserWithAttributes findUserWithAttributesByName(long directoryId, String username);

    /** The names of the groups the user is a direct member of. */
    List<String> searchDirectGroupRelationships(long directoryId, String username);

    void updateUser(long directoryId, String username, String displayName, String emailAddress, boolean active);

    void storeUserAttributes(long directoryId, String username, Map<String, Set<String>> attributes);

    void removeUserAttributes(long directoryId, String username, String attributeName);

    void removeUser(long directoryId, String username);
}
