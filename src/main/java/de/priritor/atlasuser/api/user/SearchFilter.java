/*
 * Holds the criteria of a user search as given, without any checks; DefaultAtlasUserAdapter checks
 * the application access mode when a search starts and tests the rest per user in meets. A
 * criterion left null imposes no condition, and all the set criteria must hold together.
 */
package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.impl.user.SearchFilterBuilder;

import java.util.Set;

/**
 * The criteria of a user search; a user must meet every one that is set (not null).
 */
public final class SearchFilter {

    /**
     * The two accepted access modes: ANY_APPLICATION keeps users with access to at least one
     * application, NO_APPLICATION keeps those with none.
     */
    public static final String ANY_APPLICATION = "ANY_APPLICATION";
    public static final String NO_APPLICATION = "NO_APPLICATION";

    /**
     * A username listed here is dropped even when includedUsernames also lists it.
     */
    private final Set<String> excludedUsernames;
    /**
     * When set, only these usernames can match, so an empty set matches no one.
     */
    private final Set<String> includedUsernames;
    /**
     * True keeps active users, false keeps inactive ones.
     */
    private final Boolean activityState;
    /**
     * Matched ignoring case as a substring of the first value of the username, full name or email.
     */
    private final String baseAttributesContain;
    /**
     * The user needs at least one of these groups; an empty set matches no one.
     */
    private final Set<String> inGroups;
    /**
     * The user must be in none of these groups; an empty set excludes no one.
     */
    private final Set<String> notInGroups;
    private final String applicationAccessMode;
    private final Set<String> applicationAccess;
    /**
     * True keeps users with a parsable last activity, false keeps those without one.
     */
    private final Boolean lastKnownActivityPresent;
    /**
     * A user without a parsable last activity never meets this bound, and the activity must be
     * strictly earlier than it.
     */
    private final Long lastKnownActivityBefore;
    private final String attributeForLastKnownActivity;
    private final Long directoryId;

    /**
     * Stores the references as passed; the sets are not copied, so changing them later changes
     * this filter.
     */
    public SearchFilter(Set<String> excludedUsernames, Set<String> includedUsernames, Boolean activityState,
            String baseAttributesContain, Set<String> inGroups, Set<String> notInGroups, String applicationAccessMode,
            Set<String> applicationAccess, Boolean lastKnownActivityPresent, Long lastKnownActivityBefore,
            String attributeForLastKnownActivity, Long directoryId) {
        this.excludedUsernames = excludedUsernames;
        this.includedUsernames = includedUsernames;
        this.activityState = activityState;
        this.baseAttributesContain = baseAttributesContain;
        this.inGroups = inGroups;
        this.notInGroups = notInGroups;
        this.applicationAccessMode = applicationAccessMode;
        this.applicationAccess = applicationAccess;
        this.lastKnownActivityPresent = lastKnownActivityPresent;
        this.lastKnownActivityBefore = lastKnownActivityBefore;
        this.attributeForLastKnownActivity = attributeForLastKnownActivity;
        this.directoryId = directoryId;
    }

    public static SearchFilterBuilder builder() {
        return new SearchFilterBuilder();
    }

    public Set<String> getExcludedUsernames() {
        return excludedUsernames;
    }

    public Set<String> getIncludedUsernames() {
        return includedUsernames;
    }

    public Boolean getActivityState() {
        return activityState;
    }

    public String getBaseAttributesContain() {
        return baseAttributesContain;
    }

    public Set<String> getInGroups() {
        return inGroups;
    }

    public Set<String> getNotInGroups() {
        return notInGroups;
    }

    /** ANY_APPLICATION, NO_APPLICATION, or null. */
    public String getApplicationAccessMode() {
        return applicationAccessMode;
    }

    /** The application keys of which a user must have at least one. */
    public Set<String> getApplicationAccess() {
        return applicationAccess;
    }

    public Boolean getLastKnownActivityPresent() {
        return lastKnownActivityPresent;
    }

    /** Epoch milliseconds. */
    public Long getLastKnownActivityBefore() {
        return lastKnownActivityBefore;
    }

    /** The one attribute that holds the last activity; null for the default ones. */
    public String getAttributeForLastKnownActivity() {
        return attributeForLastKnownActivity;
    }

    /** Null or negative for every directory. */
    public Long getDirectoryId() {
        return directoryId;
    }
}
