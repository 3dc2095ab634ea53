/*
 * Stand-in for the host product's SAL user manager: users are those of the in-memory user
 * directories (a name in several directories is the one in the first), each with the key the data
 * file gives; system administrators and administrators are the members of the groups it names.
 */
package host;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Answers user queries from the in-memory directories. A name counts as a user only if the key map
 * holds it and some directory holds it. Admin checks look only at the direct groups of the first
 * directory holding the name.
 */
public class HostUserManager implements UserManager {

    private final InMemoryUserDirectories directories;
    private final Map<String, String> keysByUsername;
    private final Set<String> systemAdminGroups;
    private final Set<String> adminGroups;

    public HostUserManager(InMemoryUserDirectories directories, Map<String, String> keysByUsername,
            Set<String> systemAdminGroups, Set<String> adminGroups) {
        this.directories = directories;
        this.keysByUsername = keysByUsername;
        this.systemAdminGroups = systemAdminGroups;
        this.adminGroups = adminGroups;
    }

    @Override
    public UserProfile getRemoteUser(HttpServletRequest request) {
        return request.getRemoteUser() == null ? null : getUserProfile(request.getRemoteUser());
    }

    @Override
    public UserProfile getUserProfile(String username) {
        final String key = keysByUsername.get(username);
        return key == null || firstDirectoryHolding(username) == null ? null : new Profile(new UserKey(key), username);
    }

    @Override
    public UserProfile getUserProfile(UserKey userKey) {
        return userKey == null ? null : keysByUsername.entrySet().stream()
                .filter(entry -> entry.getValue().equals(userKey.getStringValue()))
                .map(entry -> getUserProfile(entry.getKey()))
                .filter(profile -> profile != null)
                .findFirst()
                .orElse(null);
    }

    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        return isMemberOfAny(userKey, systemAdminGroups);
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        return isMemberOfAny(userKey, adminGroups) || isSystemAdmin(userKey);
    }

    private boolean isMemberOfAny(UserKey userKey, Set<String> groups) {
        final UserProfile profile = getUserProfile(userKey);
        if (profile == null) {
            return false;
        }
        final Long directoryId = firstDirectoryHolding(profile.getUsername());
        return directoryId != null && !Collections.disjoint(groups,
                directories.searchDirectGroupRelationships(directoryId, profile.getUsername()));
    }

    private Long firstDirectoryHolding(String username) {
        for (Directory directory : directories.findAllDirectories()) {
            if (directories.findUserWithAttributesByName(directory.getId(), username) != null) {
                return directory.getId();
            }
        }
        return null;
    }

    private static final class Profile implements UserProfile {
        private final UserKey userKey;
        private final String username;

        private Profile(UserKey userKey, String username) {
            this.userKey = userKey;
            this.username = username;
        }

        @Override
        public UserKey getUserKey() {
            return userKey;
        }

        @Override
        public String getUsername() {
            return username;
        }

        @Override
        public URI getProfilePictureUri(int width, int height) {
            // Gives no picture address here, where the host product's own user manager gives the
            // user's avatar.
            return null;
        }
    }
}
