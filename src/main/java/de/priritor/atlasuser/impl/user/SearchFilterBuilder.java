/*
 * Collects search criteria in fields and passes them all, in a fixed order, to the SearchFilter
 * constructor on build. Each setter overwrites its field, so the last call wins, and a criterion
 * never set stays null. Set arguments are copied into unmodifiable sets that keep the given
 * iteration order; the builder checks no values itself.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.user.SearchFilter;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Mutable: each call changes this builder and returns it.
 */
public class SearchFilterBuilder {

    private Set<String> excludedUsernames;
    private Set<String> includedUsernames;
    /**
     * Boxed, so null for unset differs from false.
     */
    private Boolean activityState;
    private String baseAttributesContain;
    private Set<String> inGroups;
    private Set<String> notInGroups;
    private String applicationAccessMode;
    private Set<String> applicationAccess;
    private Boolean lastKnownActivityPresent;
    private Long lastKnownActivityBefore;
    private String attributeForLastKnownActivity;
    private Long directoryId;

    public SearchFilterBuilder excludedUsernames(Set<String> usernames) {
        this.excludedUsernames = copy(usernames);
        return this;
    }

    public SearchFilterBuilder includedUsernames(Set<String> usernames) {
        this.includedUsernames = copy(usernames);
        return this;
    }

    public SearchFilterBuilder activityState(boolean active) {
        this.activityState = active;
        return this;
    }

    public SearchFilterBuilder baseAttributesContain(String text) {
        this.baseAttributesContain = text;
        return this;
    }

    public SearchFilterBuilder inGroups(Set<String> groups) {
        this.inGroups = copy(groups);
        return this;
    }

    public SearchFilterBuilder notInGroups(Set<String> groups) {
        this.notInGroups = copy(groups);
        return this;
    }

    /**
     * SearchFilter.ANY_APPLICATION or SearchFilter.NO_APPLICATION.
     */
    public SearchFilterBuilder applicationAccess(String mode) {
        // Clears the key set, so of the two applicationAccess overloads only the last call counts:
        // keys and then ANY_APPLICATION leaves the mode set and the keys null.
        this.applicationAccessMode = mode;
        this.applicationAccess = null;
        return this;
    }

    public SearchFilterBuilder applicationAccess(Set<String> applicationKeys) {
        this.applicationAccess = copy(applicationKeys);
        this.applicationAccessMode = null;
        return this;
    }

    public SearchFilterBuilder lastKnownActivityPresent(boolean present) {
        this.lastKnownActivityPresent = present;
        return this;
    }

    public SearchFilterBuilder lastKnownActivityBefore(long epochMillis) {
        this.lastKnownActivityBefore = epochMillis;
        return this;
    }

    public SearchFilterBuilder attributesForLastKnownActivity(String attributeName) {
        this.attributeForLastKnownActivity = attributeName;
        return this;
    }

    public SearchFilterBuilder directoryId(long directoryId) {
        this.directoryId = directoryId;
        return this;
    }

    /**
     * Each call makes a new filter from the current fields, so one builder can produce several
     * filters, and the builder's sets are passed to each as they are.
     */
    public SearchFilter build() {
        return new SearchFilter(excludedUsernames, includedUsernames, activityState, baseAttributesContain, inGroups,
                notInGroups, applicationAccessMode, applicationAccess, lastKnownActivityPresent, lastKnownActivityBefore,
                attributeForLastKnownActivity, directoryId);
    }

    private static Set<String> copy(Set<String> values) {
        // A null argument makes the LinkedHashSet constructor throw NullPointerException, so no
        // set setter can clear its criterion.
        return Collections.unmodifiableSet(new LinkedHashSet<>(values));
    }
}
