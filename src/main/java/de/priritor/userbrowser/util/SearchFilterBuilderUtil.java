/*
 * Static helpers that each add one criterion to a SearchFilterBuilder, or return it unchanged when
 * the input means no restriction, so callers chain them by reassigning the result. User keys are
 * turned into user names by one adapter lookup per key before reaching the builder or an attribute
 * filter. A last-activity Period is read the same way throughout: null means any, negative means
 * no recorded activity, zero means recorded activity, and positive sets a cutoff of now minus the
 * period.
 */
package de.priritor.userbrowser.util;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AttributeFilter;
import de.priritor.atlasuser.impl.user.SearchFilterBuilder;

import java.security.Principal;
import java.time.Period;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchFilterBuilderUtil
{
    private static final Logger log = LoggerFactory.getLogger(SearchFilterBuilderUtil.class);

    private static final String COMPILED_FOR_TESTING_MODE_MESSAGE = "Compiled for testing mode, operating using milliseconds. Millisecond count: {}";

    /**
     * An empty set adds nothing, and a null set throws on isEmpty. Keys that resolve to no user
     * are dropped during conversion, so there can be fewer excluded names than keys, or none at
     * all.
     */
    public static SearchFilterBuilder addExclusionKeysPart(final SearchFilterBuilder filterBuilder, final Set<String> exclusionKeys,
            final AtlasUserAdapter atlasUserAdapter)
    {
        if (exclusionKeys.isEmpty())
        {
            return filterBuilder;
        }
        else
        {
            return filterBuilder.excludedUsernames(convertToUserNames(exclusionKeys, atlasUserAdapter));
        }
    }

    /**
     * Follows the same rules as the exclusion part: unresolved keys silently disappear from the
     * inclusion list.
     */
    public static SearchFilterBuilder addInclusionKeysPart(final SearchFilterBuilder filterBuilder, final Set<String> inclusionKeys,
            final AtlasUserAdapter atlasUserAdapter)
    {
        if (inclusionKeys.isEmpty())
        {
            return filterBuilder;
        }
        else
        {
            return filterBuilder.includedUsernames(convertToUserNames(inclusionKeys, atlasUserAdapter));
        }
    }

    /**
     * Unlike the builder steps, this accepts null as well as an empty set and returns an empty
     * Optional for both. Otherwise it returns a predicate over attribute maps that checks the
     * "ATTR_NAME" values.
     */
    public static Optional<AttributeFilter> createInclusionKeysAttributeFilter(final Set<String> inclusionKeys,
            final AtlasUserAdapter atlasUserAdapter)
    {
        log.debug("Creating user inclusion filter for keys: {}", inclusionKeys);
        final Optional<AttributeFilter> filter;
        if (inclusionKeys == null || inclusionKeys.isEmpty())
        {
            filter = Optional.empty();
        }
        else
        {
            final AttributeFilter inclusionKeysFilter = new AttributeFilter()
            {
                // Resolved once when the filter is created, so later test calls need no adapter
                // lookups.
                private final Set<String> inclusionUserNames = convertToUserNames(inclusionKeys, atlasUserAdapter);

                @Override
                public List<String> getAttributeNames()
                {
                    return Collections.singletonList("ATTR_NAME");
                }

                @Override
                public boolean test(final Map<String, Set<String>> map)
                {
                    log.debug("Inclusion keys filter, testing input: {}", map);
                    final Set<String> userNames = map.get("ATTR_NAME");
                    log.debug("Inclusion keys filter, extracted user names: {}", userNames);
                    // A record without the attribute fails, and one shared name is enough to pass.
                    // For example, names {u1} against values {u1, u2} give true, and against {u3}
                    // give false.
                    final boolean filterEvaluationResult = userNames != null && !Collections.disjoint(inclusionUserNames, userNames);
                    log.debug("Inclusion keys filter, evaluation result: {}", filterEvaluationResult);
                    return filterEvaluationResult;
                }
            };
            filter = Optional.of(inclusionKeysFilter);
        }
        return filter;
    }

    @NotNull
    private static Set<String> convertToUserNames(final Set<String> userKeys, final AtlasUserAdapter atlasUserAdapter)
    {
        final Set<String> userNames = userKeys.stream()
                .map(userKey -> atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_USER_KEY", userKey, -1L))
                        .getResultingUser())
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(Principal::getName)
                .collect(Collectors.toSet());
        log.debug("Converting user keys to user names: {} -> {}", userKeys, userNames);
        return userNames;
    }

    /**
     * The Boolean has three states: null leaves activity state unconstrained, and true or false is
     * passed on.
     */
    public static SearchFilterBuilder addActivityStatusPart(final SearchFilterBuilder filterBuilder, final Boolean activityStatus)
    {
        return activityStatus == null ? filterBuilder : filterBuilder.activityState(activityStatus);
    }

    /**
     * A null, empty or whitespace-only pattern adds nothing. A non-blank pattern is passed on
     * untrimmed, so " ab " keeps its spaces.
     */
    public static SearchFilterBuilder addContentPatternPart(final SearchFilterBuilder filterBuilder, final String contentPattern)
    {
        return contentPattern != null && !contentPattern.trim().isEmpty() ? filterBuilder.baseAttributesContain(contentPattern) : filterBuilder;
    }

    /**
     * An empty group set adds no criterion, and the set must not be null because isEmpty is called
     * on it.
     */
    public static SearchFilterBuilder addInGroupsPart(final SearchFilterBuilder filterBuilder, final Set<String> inGroups)
    {
        return inGroups.isEmpty() ? filterBuilder : filterBuilder.inGroups(inGroups);
    }

    public static SearchFilterBuilder addNotInGroupsPart(final SearchFilterBuilder filterBuilder, final Set<String> notInGroups)
    {
        return notInGroups.isEmpty() ? filterBuilder : filterBuilder.notInGroups(notInGroups);
    }

    /**
     * The checks run in priority order, so a mixed selection resolves to its first match: {"any",
     * "none"} gives ANY_APPLICATION, and any set containing "none-any" adds no criterion, even
     * alongside other entries.
     */
    public static SearchFilterBuilder addApplicationAccessPart(final SearchFilterBuilder filterBuilder, final Set<String> applicationAccessSet)
    {
        final SearchFilterBuilder result;
        if (applicationAccessSet.isEmpty() || applicationAccessSet.contains("none-any"))
        { // if none (considered none except any) application is selected then use the default one (no application access criterion set)
            result = filterBuilder;
        }
        else if (applicationAccessSet.contains("any"))
        { // if any application is selected then use a special value
            result = filterBuilder.applicationAccess("ANY_APPLICATION");
        }
        else if (applicationAccessSet.contains("none"))
        { // users without any application access should be retrieved
            result = filterBuilder.applicationAccess("NO_APPLICATION");
        }
        else
        { // --otherwise-- go with usual string application list
            result = filterBuilder.applicationAccess(applicationAccessSet);
        }
        return result;
    }

    /**
     * For a positive period the cutoff is now minus the period in epoch milliseconds. For P30D
     * that is the instant thirty days ago, handed to lastKnownActivityBefore.
     */
    public static SearchFilterBuilder addLastActivityPart(final SearchFilterBuilder filterBuilder, final Period lastActivity,
            final boolean filterTimeSinceLastActivityByLogin)
    {
        if (lastActivity == null)
        { // ok, any (it is the default "don't care" behaviour selected), do nothing
            return filterBuilder;
        } // --otherwise--
        // isNegative is true when any unit is below zero, so a mixed period such as P1M-3D is also
        // read as "not present".
        if (lastActivity.isNegative())
        {  // ok, we have just selected "not present"
            return filterBuilder.lastKnownActivityPresent(false);
        } // --otherwise--
        if (Period.ZERO.equals(lastActivity))
        { // ok, we have selected "present"
            return filterBuilder.lastKnownActivityPresent(true);
        } // --otherwise--
        final SearchFilterBuilder searchFilterBuilder = filterBuilder.lastKnownActivityBefore(ZonedDateTime.now()
                .minus(lastActivity)
                .toInstant()
                .toEpochMilli());
        return refineSearchFilterIfRequested(searchFilterBuilder, filterTimeSinceLastActivityByLogin);
    }

    /**
     * Changes the given builder in place and returns the same instance. The activity attribute is
     * narrowed to the login timestamp only when the flag is set.
     */
    private static SearchFilterBuilder refineSearchFilterIfRequested(final SearchFilterBuilder searchFilterBuilder,
            final boolean filterTimeSinceLastActivityByLogin)
    {
        if (filterTimeSinceLastActivityByLogin)
        {
            searchFilterBuilder.attributesForLastKnownActivity("login.lastLoginMillis");
        }
        return searchFilterBuilder;
    }

    /**
     * -1 leaves the directory unrestricted. Any other id, including 0, is passed on.
     */
    public static SearchFilterBuilder addDirectoryPart(final SearchFilterBuilder filterBuilder, final long directoryId)
    {
        return directoryId == -1 ? filterBuilder : filterBuilder.directoryId(directoryId);
    }

    /**
     * Applies the period encoding to one optional timestamp. A null period accepts everything, a
     * negative one accepts only a missing timestamp, and zero accepts only a present one. A
     * positive period accepts a timestamp strictly earlier than now minus the period and rejects a
     * missing one.
     */
    private static boolean validateLastActivityPeriodAgainstTimestamp(final Period lastActivity, final OptionalLong timestampOptional)
    {
        final Long timestamp = timestampOptional.isPresent() ? timestampOptional.getAsLong() : null;
        if (lastActivity == null)
        { // ok, any (it is the default "don't care" behaviour selected), do nothing
            return true;
        } // --otherwise--
        if (lastActivity.isNegative())
        {  // ok, we have just selected "not present"
            return timestamp == null;
        } // --otherwise--
        if (Period.ZERO.equals(lastActivity))
        { // ok, we have selected "present"
            return timestamp != null;
        } // --otherwise--
        if (timestamp == null)
        {
            return false;
        }
        else
        {
            return timestamp < ZonedDateTime.now().minus(lastActivity).toInstant().toEpochMilli();
        }
    }

    /**
     * Returns a label for the three special periods. For a positive period it returns the cutoff
     * in epoch milliseconds as a decimal string, recomputed on each call, so it can differ
     * slightly from the cutoff the builder used.
     */
    public static String getLastActivityPeriodBorderTimestamp(final Period lastActivity)
    {
        final String timestamp;
        if (lastActivity == null)
        { // ok, any (it is the default "don't care" behaviour selected), do nothing
            timestamp = "any/not specified";
        } // --otherwise--
        else if (lastActivity.isNegative())
        {  // ok, we have just selected "not present"
            timestamp = "not present";
        } // --otherwise--
        else if (Period.ZERO.equals(lastActivity))
        { // ok, we have selected "present"
            timestamp = "present";
        } // --otherwise--
        else
        {
            timestamp = String.valueOf(ZonedDateTime.now().minus(lastActivity).toInstant().toEpochMilli());
        }
        return timestamp;
    }

}
