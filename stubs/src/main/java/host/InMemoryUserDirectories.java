/*
 * Stand-in for the host product's user directories and application access: directories, users
 * with their attributes and groups, and which groups grant which application, held in memory. The
 * host program fills it from its data file.
 */
package host;

import com.atlassian.application.api.ApplicationRoleManager;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.manager.directory.DirectoryManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keeps directories, their users and the application group lists in insertion-ordered maps behind
 * one lock. Readers get copies: a found user is a snapshot, and user, group and directory lists
 * are new lists.
 */
public class InMemoryUserDirectories implements CrowdDirectoryService, DirectoryManager, ApplicationRoleManager {

    private final Map<Long, StoredDirectory> directories = new LinkedHashMap<>();
    private final Map<String, Set<String>> groupsByApplicationKey = new LinkedHashMap<>();

    public synchronized void addDirectory(long id, String name, boolean writable) {
        // A writable directory allows only updating and deleting users, and a read-only one allows
        // no operations at all.
        directories.put(id, new StoredDirectory(id, name, writable
                ? EnumSet.of(OperationType.UPDATE_USER, OperationType.DELETE_USER)
                : EnumSet.noneOf(OperationType.class)));
    }

    public synchronized void addUser(long directoryId, String externalId, String name, String displayName, String emailAddress,
            boolean active, Map<String, Set<String>> attributes, Set<String> groups) {
        final StoredUser user = new StoredUser(directoryId, externalId, name, displayName, emailAddress, active);
        attributes.forEach((key, values) -> user.attributes.put(key, new LinkedHashSet<>(values)));
        user.groups.addAll(groups);
        directory(directoryId).users.put(name, user);
    }

    public synchronized void addApplication(String applicationKey, Set<String> groups) {
        groupsByApplicationKey.put(applicationKey, new LinkedHashSet<>(groups));
    }

    @Override
    public synchronized List<Directory> findAllDirectories() {
        return new ArrayList<>(directories.values());
    }

    @Override
    public synchronized Directory findDirectoryById(long directoryId) {
        return directories.get(directoryId);
    }

    @Override
    public synchronized List<String> searchUsers(long directoryId) {
        return new ArrayList<>(directory(directoryId).users.keySet());
    }

    @Override
    public synchronized UserWithAttributes findUserWithAttributesByName(long directoryId, String username) {
        final StoredDirectory directory = directories.get(directoryId);
        final StoredUser user = directory == null ? null : directory.users.get(username);
        // An unknown directory or user gives null here, unlike Crowd's DirectoryManager, which
        // throws DirectoryNotFoundException or UserNotFoundException.
        return user == null ? null : user.copy();
    }

    @Override
    public synchronized List<String> searchDirectGroupRelationships(long directoryId, String username) {
        return new ArrayList<>(user(directoryId, username).groups);
    }

    @Override
    public synchronized void updateUser(long directoryId, String username, String displayName, String emailAddress,
            boolean active) {
        final StoredUser user = user(directoryId, username);
        user.displayName = displayName;
        user.emailAddress = emailAddress;
        user.active = active;
    }

    @Override
    public synchronized void storeUserAttributes(long directoryId, String username, Map<String, Set<String>> attributes) {
        final StoredUser user = user(directoryId, username);
        attributes.forEach((key, values) -> user.attributes.put(key, new LinkedHashSet<>(values)));
    }

    @Override
    public synchronized void removeUserAttributes(long directoryId, String username, String attributeName) {
        user(directoryId, username).attributes.remove(attributeName);
    }

    @Override
    public synchronized void removeUser(long directoryId, String username) {
        if (directory(directoryId).users.remove(username) == null) {
            throw new IllegalArgumentException("No user " + username + " in directory " + directoryId);
        }
    }

    @Override
    public synchronized Map<String, Set<String>> getGroupsByApplicationKey() {
        final Map<String, Set<String>> copy = new LinkedHashMap<>();
        groupsByApplicationKey.forEach((key, groups) -> copy.put(key, Collections.unmodifiableSet(new LinkedHashSet<>(groups))));
        return copy;
    }

    private StoredDirectory directory(long directoryId) {
        final StoredDirectory directory = directories.get(directoryId);
        if (directory == null) {
            // Crowd's own managers throw the checked DirectoryNotFoundException or
            // UserNotFoundException for a missing directory or user, where this stub throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("No directory " + directoryId);
        }
        return directory;
    }

    private StoredUser user(long directoryId, String username) {
        final StoredUser user = directory(directoryId).users.get(username);
        if (user == null) {
            throw new IllegalArgumentException("No user " + username + " in directory " + directoryId);
        }
        return user;
    }

    private static final class StoredDirectory implements Directory {
        private final long id;
        private final String name;
        private final Set<OperationType> allowedOperations;
        private final Map<String, StoredUser> users = new LinkedHashMap<>();

        private StoredDirectory(long id, String name, Set<OperationType> allowedOperations) {
            this.id = id;
            this.name = name;
            this.allowedOperations = Collections.unmodifiableSet(allowedOperations);
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Set<OperationType> getAllowedOperations() {
            return allowedOperations;
        }
    }

    private static final class StoredUser implements UserWithAttributes {
        private final long directoryId;
        private final String externalId;
        private final String name;
        private String displayName;
        private String emailAddress;
        private boolean active;
        private final Map<String, Set<String>> attributes = new TreeMap<>();
        private final Set<String> groups = new LinkedHashSet<>();

        private StoredUser(long directoryId, String externalId, String name, String displayName, String emailAddress,
                boolean active) {
            this.directoryId = directoryId;
            this.externalId = externalId;
            this.name = name;
            this.displayName = displayName;
            this.emailAddress = emailAddress;
            this.active = active;
        }

        /** A snapshot, so readers never see later changes. */
        private StoredUser copy() {
            final StoredUser copy = new StoredUser(directoryId, externalId, name, displayName, emailAddress, active);
            attributes.forEach((key, values) -> copy.attributes.put(key, Collections.unmodifiableSet(new LinkedHashSet<>(values))));
            copy.groups.addAll(groups);
            return copy;
        }

        @Override
        public long getDirectoryId() {
            return directoryId;
        }

        @Override
        public String getExternalId() {
            return externalId;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getEmailAddress() {
            return emailAddress;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public Set<String> getKeys() {
            return Collections.unmodifiableSet(attributes.keySet());
        }

        @Override
        public Set<String> getValues(String key) {
            return attributes.get(key);
        }
    }
}
