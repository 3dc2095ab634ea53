/*
 * Reads, updates, deletes and searches the users of the host's directories. Every path starts from
 * directories(), which picks one directory or all of them, and usersOf(), which turns each
 * username into a user through read(). Update and delete first locate the stored user with
 * readFirstUniqueUser and check the directory's allowed operations before writing through the
 * DirectoryManager. A search reads every user of the chosen directories, tests each one with
 * meets, sorts the matches and keeps that list, from which each page is read afresh.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.application.api.ApplicationRoleManager;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.AtlasUserResult.ErrorType;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.commons.validate.api.ValidationResult;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads, writes and finds the users of the host's user directories.
 */
@Component
public class DefaultAtlasUserAdapter implements AtlasUserAdapter {

    /**
     * Used when a filter names no activity attribute; the latest parsable value of the two counts.
     */
    private static final List<String> DEFAULT_ACTIVITY_ATTRIBUTES = List.of("lastAuthenticated", "login.lastLoginMillis");
    /** Not written as the directory's own attributes. */
    private static final Set<String> RESERVED_ATTRIBUTES = Set.of(AtlasUser.ATTR_ID, AtlasUser.ATTR_NAME,
            AtlasUser.ATTR_USER_KEY, AtlasUser.ATTR_EMAIL, AtlasUser.ATTR_FULLNAME, AtlasUser.ATTR_GROUPS);

    private final CrowdDirectoryService directoryService;
    private final DirectoryManager directoryManager;
    private final ApplicationRoleManager applicationRoleManager;
    private final UserManager userManager;
    private final DefaultAtlasUserValidator validator;

    @Autowired
    public DefaultAtlasUserAdapter(@ComponentImport CrowdDirectoryService directoryService,
            @ComponentImport DirectoryManager directoryManager,
            @ComponentImport ApplicationRoleManager applicationRoleManager,
            @ComponentImport UserManager userManager,
            DefaultAtlasUserValidator validator) {
        this.directoryService = directoryService;
        this.directoryManager = directoryManager;
        this.applicationRoleManager = applicationRoleManager;
        this.userManager = userManager;
        this.validator = validator;
    }

    @Override
    public AtlasUserResult readFirstUniqueUser(AtlasUserReference reference) {
        try {
            // Directories are tried in order and the first one with any match decides. With
            // directories A, B and C and a match only in B, B's single match succeeds and C is
            // never read.
            for (Directory directory : directories(reference.getDirectoryId())) {
                // limit(2) stops reading users once a second match shows the reference is not
                // unique; a lone match still reads the whole directory.
                final List<AtlasUser> matches = usersOf(directory)
                        .filter(user -> user.getAttributeValues(reference.getAttributeName()).contains(reference.getValue()))
                        .limit(2)
                        .collect(Collectors.toList());
                if (matches.size() == 1) {
                    return AtlasUserResult.success(matches.get(0));
                }
                if (matches.size() > 1) {
                    return AtlasUserResult.failure(ErrorType.NOT_UNIQUE, "More than one user for " + reference);
                }
            }
            // Reached when no directory, or the one chosen directory, holds a match.
            return AtlasUserResult.failure(ErrorType.NOT_FOUND, "No user for " + reference);
        } catch (DirectoryNotFoundException e) {
            return AtlasUserResult.failure(ErrorType.DIRECTORY_NOT_FOUND, e.getMessage());
        }
    }

    @Override
    public AtlasUserResult update(AtlasUser user) {
        // The lookup comes first, so an unknown or ambiguous user is reported as such before any
        // validation runs.
        final AtlasUserResult found = readFirstUniqueUser(user.getReference());
        if (!found.isSuccess()) {
            return found;
        }
        final ValidationResult validation = validator.validate(user);
        if (!validation.isValid()) {
            return AtlasUserResult.invalid(validation.getErrors());
        }
        // Directory and name come from the stored user, so the write goes where the user was
        // found, even when the incoming reference spans every directory.
        final AtlasUser stored = found.getResultingUser().get();
        final long directoryId = stored.getReference().getDirectoryId();
        final String name = stored.getName();
        // Checked after validation, so an invalid user in a read-only directory reports its
        // validation errors instead.
        if (!allows(directoryId, OperationType.UPDATE_USER)) {
            return readOnly(directoryId);
        }
        // A full name or email the incoming user lacks keeps its stored value; the active flag
        // always comes from the incoming user.
        directoryManager.updateUser(directoryId, name, newValue(user, stored, AtlasUser.ATTR_FULLNAME),
                newValue(user, stored, AtlasUser.ATTR_EMAIL), user.isActive());
        // Copied so that removing the reserved names leaves the incoming user's map untouched; the
        // names that remain are the directory's own attributes.
        final Map<String, Set<String>> ownAttributes = new HashMap<>(user.getAttributes());
        ownAttributes.keySet().removeAll(RESERVED_ATTRIBUTES);
        // An empty value set means the attribute is deleted; names the incoming user does not
        // carry at all keep their stored values.
        ownAttributes.forEach((attributeName, values) -> {
            if (values.isEmpty()) {
                directoryManager.removeUserAttributes(directoryId, name, attributeName);
            }
        });
        // Dropped after the removals so the store call never receives an attribute with no values.
        ownAttributes.values().removeIf(Set::isEmpty);
        directoryManager.storeUserAttributes(directoryId, name, ownAttributes);
        // Re-read so the result holds the user as stored now, not the incoming object.
        return AtlasUserResult.success(read(directoryId, name).get());
    }

    @Override
    public AtlasUserResult delete(AtlasUserReference reference) {
        final AtlasUserResult found = readFirstUniqueUser(reference);
        if (!found.isSuccess()) {
            return found;
        }
        final AtlasUser stored = found.getResultingUser().get();
        final long directoryId = stored.getReference().getDirectoryId();
        if (!allows(directoryId, OperationType.DELETE_USER)) {
            return readOnly(directoryId);
        }
        directoryManager.removeUser(directoryId, stored.getName());
        // Returns the user as it was found before the removal, without reading it again.
        return found;
    }

    @Override
    public UserSearchResult search(SearchFilter filter, SortBy sortBy, CancelHandle cancelHandle)
            throws InvalidSearchFilterException, DirectoryNotFoundException {
        // Checked before any directory is touched, so a bad mode fails without reading users.
        final String mode = filter.getApplicationAccessMode();
        if (mode != null && !mode.equals(SearchFilter.ANY_APPLICATION) && !mode.equals(SearchFilter.NO_APPLICATION)) {
            throw new InvalidSearchFilterException("Unknown application access mode " + mode);
        }
        // Fetched once per search and shared by every meets call.
        final Map<String, Set<String>> groupsByApplication = applicationRoleManager.getGroupsByApplicationKey();
        // takeWhile stops reading users once the handle is cancelled, and the result then holds
        // only the matches gathered so far, with no error. Users without the sort attribute sort
        // as an empty string, so they come first.
        final List<AtlasUser> users = directories(filter.getDirectoryId()).stream()
                .flatMap(this::usersOf)
                .takeWhile(user -> !cancelHandle.isCancelled())
                .filter(user -> meets(filter, user, groupsByApplication))
                .sorted(Comparator.comparing(user -> user.get(sortBy.getAttributeName()).orElse(""),
                        String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
        // The list is fixed at search time, so size() does not change when users change in the
        // host.
        return new UserSearchResult() {
            @Override
            public int size() {
                return users.size();
            }

            @Override
            public List<Optional<AtlasUser>> retrievePage(int offset, int limit) {
                // Each entry is read afresh, so a user removed since the search becomes an empty
                // Optional. With 25 users, offset 20 and limit 10 give 5 entries, and a negative
                // offset or limit makes skip or limit throw IllegalArgumentException.
                return users.stream()
                        .skip(offset)
                        .limit(limit)
                        .map(user -> read(user.getReference().getDirectoryId(), user.getName()))
                        .collect(Collectors.toList());
            }
        };
    }

    /** One directory, or every directory in the host's order for a null or negative id. */
    private List<Directory> directories(Long directoryId) throws DirectoryNotFoundException {
        // Zero counts as a real id and is looked up; only null or a negative id means every
        // directory.
        if (directoryId == null || directoryId < 0) {
            return directoryService.findAllDirectories();
        }
        final Directory directory = directoryService.findDirectoryById(directoryId);
        if (directory == null) {
            throw new DirectoryNotFoundException("No directory " + directoryId);
        }
        return List.of(directory);
    }

    /**
     * Lazy: a username is read in full only when the stream pulls it, and a user gone between
     * listing and reading is skipped.
     */
    private Stream<AtlasUser> usersOf(Directory directory) {
        return directoryManager.searchUsers(directory.getId()).stream()
                .map(name -> read(directory.getId(), name))
                .flatMap(Optional::stream);
    }

    /** Empty when the directory holds no such user. */
    private Optional<AtlasUser> read(long directoryId, String name) {
        final UserWithAttributes user = directoryManager.findUserWithAttributesByName(directoryId, name);
        if (user == null) {
            return Optional.empty();
        }
        // The directory's own attributes go in first, so a reserved name written afterwards
        // replaces one of the same name.
        final Map<String, Set<String>> attributes = new HashMap<>();
        user.getKeys().forEach(key -> attributes.put(key, user.getValues(key)));
        // The profile is looked up by username alone, without the directory id; with no profile,
        // ATTR_USER_KEY is left out.
        final UserProfile profile = userManager.getUserProfile(name);
        putIfPresent(attributes, AtlasUser.ATTR_ID, user.getExternalId());
        putIfPresent(attributes, AtlasUser.ATTR_NAME, user.getName());
        putIfPresent(attributes, AtlasUser.ATTR_USER_KEY, profile == null ? null : profile.getUserKey().getStringValue());
        putIfPresent(attributes, AtlasUser.ATTR_EMAIL, user.getEmailAddress());
        putIfPresent(attributes, AtlasUser.ATTR_FULLNAME, user.getDisplayName());
        // Groups are always present, as an empty set when there are none, in the order the
        // directory manager returns them.
        attributes.put(AtlasUser.ATTR_GROUPS,
                new LinkedHashSet<>(directoryManager.searchDirectGroupRelationships(directoryId, name)));
        return Optional.of(new ImmutableAtlasUser(directoryId, user.isActive(), attributes));
    }

    private static void putIfPresent(Map<String, Set<String>> attributes, String attributeName, String value) {
        // A null leaves the attribute out, so get() returns empty, and Set.of, which throws on
        // null, is never given one.
        if (value != null) {
            attributes.put(attributeName, Set.of(value));
        }
    }

    private boolean allows(long directoryId, OperationType operation) {
        return directoryService.findDirectoryById(directoryId).getAllowedOperations().contains(operation);
    }

    private static AtlasUserResult readOnly(long directoryId) {
        return AtlasUserResult.failure(ErrorType.DIRECTORY_READ_ONLY, "Directory " + directoryId + " is read-only");
    }

    /** The incoming user's value where it carries the attribute, else the stored one. */
    private static String newValue(AtlasUser incoming, AtlasUser stored, String attributeName) {
        // If the incoming user lacks ATTR_EMAIL and the stored one has it, the stored value is
        // kept; if neither has it, null is passed on.
        return incoming.get(attributeName).or(() -> stored.get(attributeName)).orElse(null);
    }

    private static boolean meets(SearchFilter filter, AtlasUser user, Map<String, Set<String>> groupsByApplication) {
        final Set<String> groups = user.getAttributeValues(AtlasUser.ATTR_GROUPS);
        // The user's applications are the keys whose groups share a group with the user: with app1
        // on g1 and app2 on g2, a user in g2 has only app2.
        final Set<String> applications = groupsByApplication.entrySet().stream()
                .filter(entry -> !Collections.disjoint(entry.getValue(), groups))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        final OptionalLong lastActivity = lastActivity(user, filter.getAttributeForLastKnownActivity());
        // Each criterion is skipped when null. For the access mode, ANY_APPLICATION needs a
        // non-empty application set and NO_APPLICATION an empty one, and the before bound fails
        // for a user with no parsable activity.
        return (filter.getIncludedUsernames() == null || filter.getIncludedUsernames().contains(user.getName()))
                && (filter.getExcludedUsernames() == null || !filter.getExcludedUsernames().contains(user.getName()))
                && (filter.getActivityState() == null || filter.getActivityState() == user.isActive())
                && (filter.getBaseAttributesContain() == null || baseAttributesContain(user, filter.getBaseAttributesContain()))
                && (filter.getInGroups() == null || !Collections.disjoint(filter.getInGroups(), groups))
                && (filter.getNotInGroups() == null || Collections.disjoint(filter.getNotInGroups(), groups))
                && (filter.getApplicationAccessMode() == null
                        || applications.isEmpty() == SearchFilter.NO_APPLICATION.equals(filter.getApplicationAccessMode()))
                && (filter.getApplicationAccess() == null || !Collections.disjoint(filter.getApplicationAccess(), applications))
                && (filter.getLastKnownActivityPresent() == null
                        || filter.getLastKnownActivityPresent() == lastActivity.isPresent())
                && (filter.getLastKnownActivityBefore() == null
                        || lastActivity.isPresent() && lastActivity.getAsLong() < filter.getLastKnownActivityBefore());
    }

    private static boolean baseAttributesContain(AtlasUser user, String text) {
        // Locale.ROOT keeps the lowercasing independent of the server's default locale. Only the
        // first value of each attribute is tested, and an empty text matches any user holding at
        // least one of the three.
        final String lowerCaseText = text.toLowerCase(Locale.ROOT);
        return Stream.of(AtlasUser.ATTR_NAME, AtlasUser.ATTR_FULLNAME, AtlasUser.ATTR_EMAIL)
                .map(user::get)
                .flatMap(Optional::stream)
                .anyMatch(value -> value.toLowerCase(Locale.ROOT).contains(lowerCaseText));
    }

    /** The latest epoch milliseconds of the activity attributes; unparsable values count as absent. */
    private static OptionalLong lastActivity(AtlasUser user, String attributeName) {
        // lastAuthenticated "1000" and login.lastLoginMillis " 2000 " give 2000; if neither
        // parses, the result is empty. Only the first value of each attribute is used.
        return (attributeName == null ? DEFAULT_ACTIVITY_ATTRIBUTES : List.of(attributeName)).stream()
                .map(user::get)
                .flatMap(Optional::stream)
                .flatMapToLong(DefaultAtlasUserAdapter::epochMillis)
                .max();
    }

    /**
     * Returns a stream rather than a value so that flatMapToLong drops an unparsable entry instead
     * of failing the whole search.
     */
    private static LongStream epochMillis(String value) {
        try {
            return LongStream.of(Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            return LongStream.empty();
        }
    }
}
