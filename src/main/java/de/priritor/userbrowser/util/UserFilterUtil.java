/*
 * Runs a user search for a set of filter parameters. The parameters are turned into a
 * SearchFilterBuilder by chaining the SearchFilterBuilderUtil steps in a fixed order. The built
 * filter then goes to the adapter's search, sorted by name, and the three declared search failures
 * are logged and mapped to a null result. UserFilterParameters keeps those inputs in final fields
 * and compares by value over all nine of them.
 */
package de.priritor.userbrowser.util;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.user.SearchFilterBuilder;
import de.priritor.userbrowser.provider.ComponentProvider;

import java.time.Period;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserFilterUtil
{
    private static final Logger log = LoggerFactory.getLogger(UserFilterUtil.class);

    private UserFilterUtil()
    {
    }

    /**
     * Convenience overload with the login flag off, so a positive last-activity period uses the
     * builder's own activity attributes.
     */
    @Nullable
    public static UserSearchResult getFilteredUsers(final ComponentProvider cp, final UserFilterParameters parameters,
            final CancelHandle cancelHandle)
    {
        return getFilteredUsers(cp, parameters, cancelHandle, false);
    }

    /**
     * @param filterTimeSinceLastActivityByLogin whether the Period-based criterion of the search filter should be tied to login
     * timestamp.
     * @return {@link de.priritor.atlasuser.api.user.UserSearchResult}, or null if the search failed
     */
    @Nullable
    public static UserSearchResult getFilteredUsers(final ComponentProvider cp, final UserFilterParameters parameters,
            final CancelHandle cancelHandle, final boolean filterTimeSinceLastActivityByLogin)
    {
        // Only the adapter is taken from the provider; every other input comes from the
        // parameters.
        return retrieveResult(cp.atlasUserAdapter, parameters, cancelHandle, filterTimeSinceLastActivityByLogin);
    }

    private static UserSearchResult retrieveResult(final AtlasUserAdapter atlasUserAdapter, final UserFilterParameters parameters,
            final CancelHandle cancelHandle, final boolean filterTimeSinceLastActivityByLogin)
    {
        // Only the hash is logged, so group names, patterns and user keys do not appear here, and
        // equal parameters log the same hash.
        log.debug("Retrieving new user search result. Parameters' hash: {}", parameters.hashCode());
        // Each step returns the builder to continue with, so the result must be reassigned. The
        // set getters must not return null because the steps call isEmpty on them. The two key
        // steps perform one user lookup per key before the search itself starts.
        SearchFilterBuilder filterBuilder = SearchFilter.builder();
        filterBuilder = SearchFilterBuilderUtil.addExclusionKeysPart(filterBuilder, parameters.getExclusionKeys(), atlasUserAdapter);
        filterBuilder = SearchFilterBuilderUtil.addInclusionKeysPart(filterBuilder, parameters.getInclusionKeys(), atlasUserAdapter);
        filterBuilder = SearchFilterBuilderUtil.addActivityStatusPart(filterBuilder, parameters.getActivityStatus());
        filterBuilder = SearchFilterBuilderUtil.addContentPatternPart(filterBuilder, parameters.getContentPattern());
        filterBuilder = SearchFilterBuilderUtil.addInGroupsPart(filterBuilder, parameters.getInGroups());
        filterBuilder = SearchFilterBuilderUtil.addNotInGroupsPart(filterBuilder, parameters.getNotInGroups());
        filterBuilder = SearchFilterBuilderUtil.addApplicationAccessPart(filterBuilder, parameters.getApplicationAccess());
        // The login flag matters only when lastActivity is a positive period; for null, zero or
        // negative periods it is ignored.
        filterBuilder = SearchFilterBuilderUtil.addLastActivityPart(filterBuilder, parameters.getLastActivity(), filterTimeSinceLastActivityByLogin);
        filterBuilder = SearchFilterBuilderUtil.addDirectoryPart(filterBuilder, parameters.getDirectoryId());

        final UserSearchResult searchResult;
        try
        {
            // The cancel handle is passed straight to the adapter, and results come back ordered
            // by name.
            searchResult = atlasUserAdapter.search(filterBuilder.build(), SortBy.name(), cancelHandle);
        }
        catch (InvalidSearchFilterException | AtlasUserOperationFailedException | DirectoryNotFoundException e)
        {
            log.error("Problem with retrieving filtered users", e);
            return null;
        }

        // Reached only after a successful search, so searchResult is non-null here.
        log.debug("Atlas user search result size: {}", searchResult.size());
        return searchResult;
    }

    /**
     * The sets are stored as given rather than copied. Changing one afterwards therefore also
     * changes equals, hashCode and any filter later built from these parameters.
     */
    public static class UserFilterParameters
    {
        /**
         * Uses the SearchFilterBuilderUtil encoding: null means any, negative means not present,
         * zero means present, and positive is a cutoff of now minus the period.
         */
        private final Period lastActivity;
        /**
         * null leaves activity state unconstrained.
         */
        private final Boolean activityStatus;
        private final String contentPattern;
        private final Set<String> inGroups;
        private final Set<String> notInGroups;
        private final Set<String> applicationAccess;
        private final Set<String> exclusionKeys;
        private final Set<String> inclusionKeys;
        /**
         * -1 means no directory restriction.
         */
        private final long directoryId;

        public UserFilterParameters(final Period lastActivity, final Boolean activityStatus, final String contentPattern,
                final Set<String> inGroups, final Set<String> notInGroups,
                final Set<String> applicationAccess, final Set<String> exclusionKeys, final Set<String> inclusionKeys, final long directoryId)
        {
            this.lastActivity = lastActivity;
            this.activityStatus = activityStatus;
            this.contentPattern = contentPattern;
            this.inGroups = inGroups;
            this.notInGroups = notInGroups;
            this.applicationAccess = applicationAccess;
            this.exclusionKeys = exclusionKeys;
            this.inclusionKeys = inclusionKeys;
            this.directoryId = directoryId;
        }

        public Period getLastActivity()
        {
            return lastActivity;
        }

        public Boolean getActivityStatus()
        {
            return activityStatus;
        }

        public String getContentPattern()
        {
            return contentPattern;
        }

        public Set<String> getInGroups()
        {
            return inGroups;
        }

        public Set<String> getNotInGroups()
        {
            return notInGroups;
        }

        public Set<String> getApplicationAccess()
        {
            return applicationAccess;
        }

        public Set<String> getExclusionKeys()
        {
            return exclusionKeys;
        }

        public Set<String> getInclusionKeys()
        {
            return inclusionKeys;
        }

        public long getDirectoryId()
        {
            return directoryId;
        }

        /**
         * Compares every field null-safely, with two nulls counting as equal, over the same nine
         * fields that hashCode folds in, so equal objects hash alike.
         */
        @Override
        public boolean equals(final Object o)
        {
            if (this == o) { return true; }
            if (o == null || getClass() != o.getClass()) { return false; }

            final UserFilterParameters that = (UserFilterParameters) o;

            if (directoryId != that.directoryId) { return false; }
            if (lastActivity != null ? !lastActivity.equals(that.lastActivity) : that.lastActivity != null) { return false; }
            if (activityStatus != null ? !activityStatus.equals(that.activityStatus) : that.activityStatus != null) { return false; }
            if (contentPattern != null ? !contentPattern.equals(that.contentPattern) : that.contentPattern != null) { return false; }
            if (inGroups != null ? !inGroups.equals(that.inGroups) : that.inGroups != null) { return false; }
            if (notInGroups != null ? !notInGroups.equals(that.notInGroups) : that.notInGroups != null) { return false; }
            if (applicationAccess != null ? !applicationAccess.equals(that.applicationAccess) : that.applicationAccess != null)
            { return false; }
            if (exclusionKeys != null ? !exclusionKeys.equals(that.exclusionKeys) : that.exclusionKeys != null) { return false; }
            return inclusionKeys != null ? inclusionKeys.equals(that.inclusionKeys) : that.inclusionKeys == null;
        }

        @Override
        public int hashCode()
        {
            // Folds the fields in a 31-multiplier chain, with 0 for a null field.
            int result = lastActivity != null ? lastActivity.hashCode() : 0;
            result = 31 * result + (activityStatus != null ? activityStatus.hashCode() : 0);
            result = 31 * result + (contentPattern != null ? contentPattern.hashCode() : 0);
            result = 31 * result + (inGroups != null ? inGroups.hashCode() : 0);
            result = 31 * result + (notInGroups != null ? notInGroups.hashCode() : 0);
            result = 31 * result + (applicationAccess != null ? applicationAccess.hashCode() : 0);
            result = 31 * result + (exclusionKeys != null ? exclusionKeys.hashCode() : 0);
            result = 31 * result + (inclusionKeys != null ? inclusionKeys.hashCode() : 0);
            // Mixes the high and low 32 bits of the long. For the unrestricted value -1 this gives
            // 0xFFFFFFFF00000000 before the cast, so the field contributes 0.
            result = 31 * result + (int) (directoryId ^ (directoryId >>> 32));
            return result;
        }

        @Override
        public String toString()
        {
            final StringBuilder sb = new StringBuilder();
            sb.append("UserFilterParameters{");
            sb.append("lastActivity=").append(lastActivity);
            sb.append(", activityStatus=").append(activityStatus);
            // The pattern is quoted so leading or trailing spaces stay visible in log output.
            sb.append(", contentPattern='").append(contentPattern).append('\'');
            sb.append(", inGroups=").append(inGroups);
            sb.append(", notInGroups=").append(notInGroups);
            sb.append(", applicationAccess=").append(applicationAccess);
            sb.append(", exclusionKeys=").append(exclusionKeys);
            sb.append(", inclusionKeys=").append(inclusionKeys);
            sb.append(", directoryId=").append(directoryId);
            sb.append('}');
            return sb.toString();
        }
    }

}
