/*
 * Turns a directory user into a flat, key-sorted map of display properties for the user browser,
 * or builds a placeholder map for a user that can no longer be resolved. collectProperties reads
 * attributes from the AtlasUser, looks up its directory and SAL profile through the
 * ComponentProvider, and puts fallback text where values are missing.
 * collectPropertiesForNewDummyUser copies a shared template, built once when the class loads, and
 * adds a fresh random key. Both return Optional, so callers can skip users that have no key.
 */
package de.priritor.userbrowser;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.userbrowser.provider.ComponentProvider;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

public class UserPropertiesUtil {

    /**
     * Wrapped around a random UUID to form each placeholder user key, giving
     * dummy-user-<uuid>-key.
     */
    private static final String DUMMY_USER_KEY_PREFIX = "dummy-user-";
    private static final String DUMMY_USER_KEY_SUFFIX = "-key";

    /**
     * Keys of the result map; consumers of the map read these strings, so renaming one changes the
     * output.
     */
    private static final String RESULT_ATTRIBUTE_NAME_USER_KEY = "userKey";
    private static final String RESULT_ATTRIBUTE_NAME_USER_UNIQUE_ID_FOR_RECONFIGURE_EXPRESSION = "userUniqueId";
    private static final String RESULT_ATTRIBUTE_NAME_ID_PER_DIRECTORY = "ATTR_ID";
    private static final String RESULT_ATTRIBUTE_NAME_DIRECTORY_ID = "directoryId";
    private static final String RESULT_ATTRIBUTE_NAME_DIRECTORY_NAME = "directoryName";
    private static final String RESULT_ATTRIBUTE_NAME_DIRECTORY_WRITABLE = "directoryWritable";
    private static final String RESULT_ATTRIBUTE_NAME_USERNAME = "username";
    private static final String RESULT_ATTRIBUTE_NAME_GROUPS = "groups";
    private static final String RESULT_ATTRIBUTE_NAME_FULL_NAME = "fullName";
    private static final String RESULT_ATTRIBUTE_NAME_EMAIL = "email";
    private static final String RESULT_ATTRIBUTE_NAME_LOGIN_COUNT = "loginCount";
    private static final String RESULT_ATTRIBUTE_NAME_AVATAR_URL = "avatarUrl";
    private static final String RESULT_ATTRIBUTE_NAME_ACTIVE = "active";
    private static final String RESULT_ATTRIBUTE_NAME_DESTRUCTIVE_OPERATION_ALLOWED = "destructiveOperationAllowed";
    private static final String RESULT_ATTRIBUTE_NAME_CAN_VIEW_PROFILE = "canViewProfile";

    /**
     * Set to true only in placeholder maps, so consumers can tell them apart from real users.
     */
    private static final String RESULT_ATTRIBUTE_NAME_IS_DUMMY = "dummy";
    /**
     * Stands in for values that cannot be read; the modified-user message below contains br markup
     * and fills the username slot of placeholders.
     */
    private static final String MESSAGE_NOT_OBTAINABLE = "n/a";
    private static final String MESSAGE_USER_MODIFIED = "Cached user has either been deleted or renamed.<br/>"
            + "Please temporarily disable the result cache<br/>for these changes to be reflected immediately.";

    private UserPropertiesUtil() {
        super();
    }

    /**
     * Built once when the class loads and never handed out directly; each placeholder gets its own
     * copy, so callers cannot alter the template.
     */
    private static final Map<String, Object> BASE_DUMMY_USER_PROPERTIES = prepareBasePropertiesForDummyUser();

    /**
     * Placeholder values are directory id 0, not writable, active, no groups, n/a for the contact
     * and login fields, and no permissions; there is no user key, unique id, per-directory id or
     * avatar entry here.
     */
    private static Map<String, Object> prepareBasePropertiesForDummyUser() {
        final Map<String, Object> properties = new HashMap<>(14);

        properties.put(RESULT_ATTRIBUTE_NAME_DIRECTORY_ID, 0);
        properties.put(RESULT_ATTRIBUTE_NAME_DIRECTORY_NAME, MESSAGE_NOT_OBTAINABLE);
        properties.put(RESULT_ATTRIBUTE_NAME_DIRECTORY_WRITABLE, false);

        properties.put(RESULT_ATTRIBUTE_NAME_USERNAME, MESSAGE_USER_MODIFIED);
        properties.put(RESULT_ATTRIBUTE_NAME_ACTIVE, true);
        properties.put(RESULT_ATTRIBUTE_NAME_GROUPS, Collections.emptySet());

        properties.put(RESULT_ATTRIBUTE_NAME_EMAIL, MESSAGE_NOT_OBTAINABLE);
        properties.put(RESULT_ATTRIBUTE_NAME_FULL_NAME, MESSAGE_NOT_OBTAINABLE);
        properties.put(RESULT_ATTRIBUTE_NAME_LOGIN_COUNT, MESSAGE_NOT_OBTAINABLE);

        properties.put(RESULT_ATTRIBUTE_NAME_DESTRUCTIVE_OPERATION_ALLOWED, false);
        properties.put(RESULT_ATTRIBUTE_NAME_CAN_VIEW_PROFILE, false);
        properties.put(RESULT_ATTRIBUTE_NAME_IS_DUMMY, true);

        return properties;
    }

    /**
     * Returns empty when the user has no ATTR_USER_KEY attribute; otherwise returns a TreeMap, so
     * entries iterate in key order.
     */
    public static Optional<Map<String, Object>> collectProperties(final AtlasUser user, final ComponentProvider cp) {
        UserKey userKey = null;

        final Optional<String> optionalStringUserKey = user.get("ATTR_USER_KEY");
        if (optionalStringUserKey.isPresent()) {
            userKey = new UserKey(optionalStringUserKey.get());
        }

        if (userKey == null) {
            return Optional.empty();
        }

        final Map<String, Object> properties = new TreeMap<>();

        // The directory lookup result is used without a null check, so the user's directory id
        // must resolve through the adapter.
        final long directoryId = user.getReference().getDirectoryId();
        final AtlasUserDirectory directory = cp.directoryAdapter.get(directoryId);
        properties.put(RESULT_ATTRIBUTE_NAME_DIRECTORY_ID, directoryId);
        properties.put(RESULT_ATTRIBUTE_NAME_DIRECTORY_NAME, directory.getName());
        properties.put(RESULT_ATTRIBUTE_NAME_DIRECTORY_WRITABLE, directory.isWritable());

        // When ATTR_ID is missing, a generated string takes its place, so the unique id entry is
        // always filled; hyphens are then stripped, turning a-b-c into abc.
        final String uniqueUserId = user.get("ATTR_ID").orElse(RandomStringGenerator.createString());

        properties.put(RESULT_ATTRIBUTE_NAME_USER_UNIQUE_ID_FOR_RECONFIGURE_EXPRESSION, uniqueUserId.replace("-", ""));
        // Unlike the unique id, this entry falls back to an empty string, so it holds the raw
        // attribute or nothing.
        properties.put(RESULT_ATTRIBUTE_NAME_ID_PER_DIRECTORY, user.get("ATTR_ID").orElse(""));
        properties.put(RESULT_ATTRIBUTE_NAME_USER_KEY, userKey.getStringValue());
        properties.put(RESULT_ATTRIBUTE_NAME_USERNAME, user.getName());
        properties.put(RESULT_ATTRIBUTE_NAME_ACTIVE, user.isActive());
        properties.put(RESULT_ATTRIBUTE_NAME_GROUPS, user.getAttributeValues("ATTR_GROUPS"));

        properties.put(RESULT_ATTRIBUTE_NAME_EMAIL, user.get("ATTR_EMAIL").orElse(MESSAGE_NOT_OBTAINABLE));
        properties.put(RESULT_ATTRIBUTE_NAME_FULL_NAME, user.get("ATTR_FULLNAME").orElse(MESSAGE_NOT_OBTAINABLE));

        // The avatar entry is added only when both the profile and its 32x32 picture URI are
        // non-null, so consumers must allow it to be absent.
        final UserProfile userProfile = cp.userManager.getUserProfile(userKey);
        if (userProfile != null) {
            final URI profilePictureUri = userProfile.getProfilePictureUri(32, 32);
            if (profilePictureUri != null) {
                properties.put(RESULT_ATTRIBUTE_NAME_AVATAR_URL, profilePictureUri);
            }
        }

        // True for active users on any platform and for every user off Bitbucket; only an inactive
        // user on Bitbucket gets false.
        properties.put(RESULT_ATTRIBUTE_NAME_CAN_VIEW_PROFILE, user.isActive() || !cp.atlasCompatApiFactory.isBitbucketPlatform());

        return Optional.of(properties);
    }

    /**
     * Each call yields a new map with its own random key, so two placeholders never share a key.
     */
    public static Optional<Map<String, Object>> collectPropertiesForNewDummyUser() {
        final Map<String, Object> properties = new TreeMap<>(BASE_DUMMY_USER_PROPERTIES);

        properties.put(RESULT_ATTRIBUTE_NAME_USER_KEY, new UserKey(DUMMY_USER_KEY_PREFIX + UUID.randomUUID() + DUMMY_USER_KEY_SUFFIX)
                .getStringValue());

        return Optional.of(properties);
    }

}
