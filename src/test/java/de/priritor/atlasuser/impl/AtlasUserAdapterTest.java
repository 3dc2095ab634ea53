/*
 * Runs the user adapter against an in-memory store filled before each test with a writable and a
 * read-only directory, two applications and five users, one username appearing in both
 * directories. The tests read users by name, id, user key or a custom attribute, update and delete
 * them, and run searches built with SearchFilter builders, comparing name-sorted results, error
 * types, exceptions and page contents. Many assertions follow from the fixture, so changing a user
 * in fill can change several tests.
 */
package de.priritor.atlasuser.impl;

import static de.priritor.atlasuser.api.user.AtlasUser.ATTR_EMAIL;
import static de.priritor.atlasuser.api.user.AtlasUser.ATTR_FULLNAME;
import static de.priritor.atlasuser.api.user.AtlasUser.ATTR_GROUPS;
import static de.priritor.atlasuser.api.user.AtlasUser.ATTR_ID;
import static de.priritor.atlasuser.api.user.AtlasUser.ATTR_NAME;
import static de.priritor.atlasuser.api.user.AtlasUser.ATTR_USER_KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.AtlasUserResult.ErrorType;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.directory.DefaultDirectoryAdapter;
import de.priritor.atlasuser.impl.user.DefaultAtlasUserAdapter;
import de.priritor.atlasuser.impl.user.DefaultAtlasUserValidator;
import de.priritor.atlasuser.impl.user.ImmutableAtlasUser;
import de.priritor.atlasuser.impl.user.SearchFilterBuilder;

import host.HostUserManager;
import host.InMemoryUserDirectories;

import java.security.Principal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AtlasUserAdapterTest {

    /**
     * JUnit creates a new test instance per method, so each test starts from an empty store that
     * fill then populates.
     */
    private final InMemoryUserDirectories directories = new InMemoryUserDirectories();
    /**
     * The same store serves as the adapter's three sources; the map gives each username its user
     * key, which reading by ATTR_USER_KEY relies on.
     */
    private final DefaultAtlasUserAdapter adapter = new DefaultAtlasUserAdapter(directories, directories, directories,
            new HostUserManager(directories, Map.of("alice", "k-alice", "bob", "k-bob", "Carol", "k-carol", "dave", "k-dave"),
                    Set.of(), Set.of()),
            new DefaultAtlasUserValidator());

    @BeforeEach
    void fill() {
        directories.addDirectory(1, "Internal", true);
        directories.addDirectory(2, "LDAP", false);
        // A user reaches an application through its groups: users grants software, core grants
        // core.
        directories.addApplication("software", Set.of("users"));
        directories.addApplication("core", Set.of("core"));
        directories.addUser(1, "a1", "alice", "Alice Smith", "alice@example.com", true,
                Map.of("lastAuthenticated", Set.of("7000"), "login.lastLoginMillis", Set.of("1000"), "team", Set.of("red")),
                Set.of("users"));
        // bob is the only inactive user, and his lastAuthenticated is not a number.
        directories.addUser(1, "b1", "bob", "Bob Jones", "bob@example.com", false,
                Map.of("lastAuthenticated", Set.of("never"), "login.lastLoginMillis", Set.of("5000"), "team", Set.of("red")),
                Set.of("core"));
        directories.addUser(1, "c1", "Carol", "Carol Zed", "carol@example.com", true, Map.of(), Set.of());
        // A second alice, in read-only directory 2 and with no groups or attributes, makes name
        // matches span directories.
        directories.addUser(2, "a2", "alice", "Alice Other", "alice2@example.com", true, Map.of(), Set.of());
        directories.addUser(2, "d1", "dave", "Dave Read", "dave@example.com", true,
                Map.of("lastAuthenticated", Set.of("9000")), Set.of("users"));
    }

    @Test
    void readsTheFirstUniqueUser() {
        // Directory -1 searches every directory; alice appears in both, yet a1 from directory 1 is
        // returned rather than NOT_UNIQUE.
        assertEquals("a1", read(ATTR_NAME, "alice", -1).getResultingUser().get().get(ATTR_ID).get());
        assertEquals("dave", read(ATTR_ID, "d1", -1).getResultingUser().get().getName());
        // The read user carries id, name, user key, email, full name and groups alongside the
        // custom attributes.
        assertEquals(Map.of(ATTR_ID, Set.of("b1"), ATTR_NAME, Set.of("bob"), ATTR_USER_KEY, Set.of("k-bob"),
                        ATTR_EMAIL, Set.of("bob@example.com"), ATTR_FULLNAME, Set.of("Bob Jones"), ATTR_GROUPS, Set.of("core"),
                        "lastAuthenticated", Set.of("never"), "login.lastLoginMillis", Set.of("5000"), "team", Set.of("red")),
                read(ATTR_USER_KEY, "k-bob", 1).getResultingUser().get().getAttributes());
        // a1 and b1 both have team red, so the match is not unique.
        assertEquals(ErrorType.NOT_UNIQUE, read("team", "red", -1).getErrorType());
        assertEquals(ErrorType.NOT_FOUND, read(ATTR_NAME, "nobody", -1).getErrorType());
        assertEquals(ErrorType.DIRECTORY_NOT_FOUND, read(ATTR_NAME, "alice", 7).getErrorType());
    }

    @Test
    void updatesOnlyTheWritableAttributes() {
        final AtlasUser alice = read(ATTR_NAME, "alice", 1).getResultingUser().get();
        final Map<String, Set<String>> blankEmail = new HashMap<>(alice.getAttributes());
        blankEmail.put(ATTR_EMAIL, Set.of(" "));
        // A blank email fails validation, since the validator trims " " to empty.
        assertEquals(ErrorType.VALIDATION_FAILED, adapter.update(new ImmutableAtlasUser(1, true, blankEmail)).getErrorType());

        // Expected outcome: removing the email key keeps the stored email, name and user key
        // changes are ignored, an empty set deletes team, level is added and the active flag is
        // applied.
        final Map<String, Set<String>> changed = new HashMap<>(alice.getAttributes());
        changed.remove(ATTR_EMAIL);
        changed.put(ATTR_NAME, Set.of("mallory"));
        changed.put(ATTR_USER_KEY, Set.of("k-mallory"));
        changed.put(ATTR_FULLNAME, Set.of("Alice New"));
        changed.put("team", Set.of());
        changed.put("level", Set.of("3"));
        final AtlasUserResult result = adapter.update(new ImmutableAtlasUser(1, false, changed));
        final Map<String, Set<String>> expected = new HashMap<>(alice.getAttributes());
        expected.remove("team");
        expected.put(ATTR_FULLNAME, Set.of("Alice New"));
        expected.put("level", Set.of("3"));
        assertEquals(expected, result.getResultingUser().get().getAttributes());
        assertFalse(result.getResultingUser().get().isActive());
        assertEquals(expected, read(ATTR_NAME, "alice", 1).getResultingUser().get().getAttributes());
    }

    @Test
    void refusesChangesInAReadOnlyDirectory() {
        final AtlasUser dave = read(ATTR_NAME, "dave", 2).getResultingUser().get();
        assertEquals(ErrorType.DIRECTORY_READ_ONLY, adapter.update(dave).getErrorType());
        assertEquals(ErrorType.DIRECTORY_READ_ONLY, adapter.delete(dave.getReference()).getErrorType());
        assertFalse(new DefaultDirectoryAdapter(directories).get(2).isWritable());
    }

    @Test
    void searchKeepsTheUsersMeetingEachCriterion() throws Exception {
        // -3 matches all directories, unlike the unknown id 9 below; Carol sorting between bob and
        // dave shows the name sort ignores case.
        assertEquals(List.of("alice", "alice", "bob", "Carol", "dave"), names(SearchFilter.builder().directoryId(-3)));
        assertEquals(List.of("alice", "dave"), names(SearchFilter.builder().directoryId(2)));
        assertEquals(List.of("bob", "dave"), names(SearchFilter.builder().includedUsernames(Set.of("bob", "dave"))));
        assertEquals(List.of("Carol", "dave"), names(SearchFilter.builder().excludedUsernames(Set.of("alice", "bob"))));
        assertEquals(List.of("bob"), names(SearchFilter.builder().activityState(false)));
        // Matches the full name Carol Zed regardless of case.
        assertEquals(List.of("Carol"), names(SearchFilter.builder().baseAttributesContain("ROL Z")));
        // Any one listed group suffices; the unknown group none matches nothing.
        assertEquals(List.of("bob"), names(SearchFilter.builder().inGroups(Set.of("core", "none"))));
        // Only a2 is left of the two alices, since a1 is in users.
        assertEquals(List.of("alice", "Carol"), names(SearchFilter.builder().notInGroups(Set.of("users", "core"))));
        // Access comes through groups: a1 and dave via users, bob via core.
        assertEquals(List.of("alice", "bob", "dave"), names(SearchFilter.builder().applicationAccess(SearchFilter.ANY_APPLICATION)));
        assertEquals(List.of("alice", "Carol"), names(SearchFilter.builder().applicationAccess(SearchFilter.NO_APPLICATION)));
        assertEquals(List.of("bob"), names(SearchFilter.builder().applicationAccess(Set.of("core"))));
        // bob's non-numeric value still counts as present.
        assertEquals(List.of("alice", "bob", "dave"), names(SearchFilter.builder().lastKnownActivityPresent(true)));
        assertEquals(List.of("alice", "Carol"), names(SearchFilter.builder().lastKnownActivityPresent(false)));
        // With the default attribute, 7000 and 9000 are not before 6000, bob's never is matched,
        // and users lacking the attribute are left out.
        assertEquals(List.of("bob"), names(SearchFilter.builder().lastKnownActivityBefore(6000)));
        // On login.lastLoginMillis alice has 1000 and bob 5000, both before 6000; dave lacks it.
        assertEquals(List.of("alice", "bob"), names(SearchFilter.builder().lastKnownActivityBefore(6000)
                .attributesForLastKnownActivity("login.lastLoginMillis")));
        assertThrows(DirectoryNotFoundException.class, () -> names(SearchFilter.builder().directoryId(9)));
        assertThrows(InvalidSearchFilterException.class, () -> names(SearchFilter.builder().applicationAccess("SOME")));
    }

    @Test
    void pagesReadTheirUsersAfresh() throws Exception {
        // Sorted by name, directory 1 yields alice, bob, Carol.
        final UserSearchResult result = adapter.search(SearchFilter.builder().directoryId(1).build(), SortBy.name(),
                CancelHandle.create());
        assertTrue(adapter.delete(AtlasUserReference.create(ATTR_NAME, "bob", 1)).isSuccess());
        // The size reflects the matches at search time, so deleting bob afterwards leaves it at 3.
        assertEquals(3, result.size());
        // The page from index 1 reads users anew: bob's slot is empty because he was deleted,
        // while Carol is still found.
        assertEquals(Arrays.asList(null, "Carol"), result.retrievePage(1, 5).stream()
                .map(user -> user.map(Principal::getName).orElse(null)).collect(Collectors.toList()));
        assertEquals(List.of(), result.retrievePage(3, 5));

        final CancelHandle cancelled = CancelHandle.create();
        cancelled.cancel();
        // A handle cancelled before the search yields no entries.
        assertEquals(0, adapter.search(SearchFilter.builder().build(), SortBy.name(), cancelled).size());
    }

    private AtlasUserResult read(String attributeName, String value, long directoryId) {
        return adapter.readFirstUniqueUser(AtlasUserReference.create(attributeName, value, directoryId));
    }

    private List<String> names(SearchFilterBuilder filter) throws Exception {
        // orElseThrow fails the test if any user in the first ten cannot be read.
        return adapter.search(filter.build(), SortBy.name(), CancelHandle.create()).retrievePage(0, 10).stream()
                .map(user -> user.map(Principal::getName).orElseThrow())
                .collect(Collectors.toList());
    }
}
