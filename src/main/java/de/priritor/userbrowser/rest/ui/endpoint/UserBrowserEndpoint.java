/*
 * Serves a JSON REST resource under "userbrowser" that lets a system administrator read, update
 * and delete single directory users and run user searches in the background. Every request method
 * first passes the request to the privilege checker, then works through the shared component
 * provider. A search is validated, given a result id by the result manager, scheduled once as a
 * FindUsersJob tagged with that id, and answered with a NEW status that carries refresh and cancel
 * URLs. The client polls getResult with the id; it merges the stored result with the scheduled
 * job's state into NEW, RUNNING, DONE or CANCELLED, and cancelJob stops the job before returning
 * that same status.
 */
package de.priritor.userbrowser.rest.ui.endpoint;

import com.atlassian.sal.api.UrlMode;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.Schedule;
import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.ImmutableAtlasUser;
import de.priritor.commons.task.api.LongRunningTaskStatusEntity;
import de.priritor.commons.task.api.Task;
import de.priritor.commons.task.impl.DefaultLongRunningTaskStatusEntity;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.userbrowser.provider.ComponentProvider;
import de.priritor.userbrowser.rest.ui.ResultManager;
import de.priritor.userbrowser.rest.ui.job.FindUsersJob;
import de.priritor.userbrowser.scheduler.SchedulerManagerJob;
import de.priritor.userbrowser.util.UserFilterUtil;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.ext.RuntimeDelegate;

import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("userbrowser")
@Consumes({ MediaType.APPLICATION_JSON})
@Produces({ MediaType.APPLICATION_JSON})
public class UserBrowserEndpoint {

    // Shared by the endpoint methods; EndpointUtil has its own logger.
    private static final Logger logger = LoggerFactory.getLogger(UserBrowserEndpoint.class);
    // Parsed once through the JAX-RS RuntimeDelegate header delegate and attached to the user,
    // message and status responses, so each poll of a status URL reaches the server rather than a
    // cached earlier answer.
    private static final CacheControl CACHE_CONTROL_NO_CACHE = RuntimeDelegate.getInstance()
            .createHeaderDelegate(CacheControl.class)
            .fromString("no-cache, no-store, must-revalidate");

    // Appended to the base URL from assembleBaseUrl, which ends in "userbrowser/", and then the
    // result id is appended: for id 7 the refresh URL ends in "userbrowser/results?id=7" and the
    // cancel URL in "userbrowser/results/cancel?resultId=7".
    private static final String REFRESH_URL_SUFFIX = "results?id=";
    private static final String CANCEL_URL_SUFFIX = "results/cancel?resultId=";
    // Passed to the client in NEW and RUNNING status entities as the wait in seconds before the
    // next poll.
    private static final int REFRESH_URL_PERIOD_SEC = 2;
    // Key under which the result id, as a string, is stored in the scheduled job's parameters;
    // getResult, cancelJob and validateSchedulerWork find the job again by this key.
    public static final String SCHEDULER_JOB_PARAMETER_NAME_RESULT_ID = "resultId";
    public static final String COMMON_VALUE_NONE = "none";
    public static final String COMMON_VALUE_ANY = "any";
    public static final String COMMON_VALUE_NONE_OR_ANY = "none-any";
    // Reserved application-access values; prepareFilterParameters accepts at most one of them, and
    // only as the sole application-access entry.
    private static final Set<String> COMMON_VALUES = new HashSet<>(Arrays.asList(
            COMMON_VALUE_NONE, COMMON_VALUE_ANY, COMMON_VALUE_NONE_OR_ANY));
    // Job name prefix handed to the scheduler manager for user searches.
    private static final String SCHEDULER_JOB_PREFIX_FIND_USERS = "find-users";

    // Source of every collaborator used here: privilege checker, user adapter, result manager,
    // scheduler manager and application properties.
    private final ComponentProvider cp;

    @Autowired
    public UserBrowserEndpoint(ComponentProvider cp) {
        this.cp = cp;
    }


    // ====================   /userbrowser/atlasuser   =====================================
    @GET
    @Path("atlasuser")
    public Response readAtlasUser(@Context HttpServletRequest request,
            @QueryParam("id") String id,
            @QueryParam("username") String username,
            @QueryParam("directory") long directoryId)
    throws InsufficientUserPrivilegeException {
        cp.privilegeChecker.checkSysAdmin(request);
        logger.warn("URI: {} PATH: {} Context Path: {}", request.getRequestURI(), request.getPathInfo(), request.getContextPath());

        final AtlasUserReference reference;
        // A non-empty id wins over username when both are given. A missing "directory" parameter
        // arrives as 0 because the parameter is a primitive long.
        if (StringUtil.isNullOrEmpty(id)) {
            if (StringUtil.isNullOrEmpty(username)) { // both empty
                return Response.status(Status.BAD_REQUEST).entity("{\"message\" : \"Either id or username must be provided.\"}").build();
            } else { // username is set, id is not
                reference = AtlasUserReference.create("ATTR_NAME", username, directoryId);
            }
        } else { // id is set
            reference = AtlasUserReference.create("ATTR_ID", id, directoryId);
        }

        // Success must carry a user, otherwise a runtime exception is thrown. A missing user or
        // directory maps to 404, and any other error type maps to 500, with the type name placed
        // in the message JSON.
        final AtlasUserResult result = cp.atlasUserAdapter.readFirstUniqueUser(reference);
        if (result.isSuccess()) {
            AtlasUser foundUser = result.getResultingUser()
                    .orElseThrow(() -> new AtlasUserRuntimeException("Result is success but no resulting user is present"));
            return Response
                    .status(Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(JSONUtil.asJson(foundUser))
                    .cacheControl(CACHE_CONTROL_NO_CACHE)
                    .build();
        } else if (result.isNotFound() || result.getErrorType() == AtlasUserResult.ErrorType.DIRECTORY_NOT_FOUND) {
            return Response.status(Status.NOT_FOUND).build();
        } else {
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity("{\"message\" : \"" + result.getErrorType() + "\"}").build();
        }
    }

    @POST
    @Path("atlasuser")
    public Response updateAtlasUser(@Context HttpServletRequest request,
            String atlasUserJson)
    throws InsufficientUserPrivilegeException {
        cp.privilegeChecker.checkSysAdmin(request);

        // The whole body is bound to ImmutableAtlasUser. The reply is 200 whatever the adapter
        // reports, so callers must read the serialized result to see whether the update took
        // effect.
        final AtlasUser atlasUser = JSONUtil.fromJson(atlasUserJson, ImmutableAtlasUser.class);
        final AtlasUserResult atlasUserResult = cp.atlasUserAdapter.update(atlasUser);

        return Response
                .status(Status.OK)
                .entity(JSONUtil.asJson(atlasUserResult))
                .build();
    }

    @DELETE
    @Path("atlasuser")
    public Response deleteAtlasUser(@Context HttpServletRequest request,
            @QueryParam("id") String id,
            @QueryParam("directory") long directoryId)
    throws InsufficientUserPrivilegeException {
        cp.privilegeChecker.checkSysAdmin(request);

        // Deletion addresses the user by id only. Success gives 204 with no body, not found gives
        // 404, and any other outcome gives 400 with the result as JSON.
        final AtlasUserReference atlasUserReference = AtlasUserReference.create("ATTR_ID", id, directoryId);
        final AtlasUserResult deleteResult = cp.atlasUserAdapter.delete(atlasUserReference);

        if (deleteResult.isSuccess()) {
            return Response.status(Status.NO_CONTENT).build();
        }
        if (deleteResult.isNotFound()) {
            return Response.status(Status.NOT_FOUND).build();
        }

        return Response.status(Status.BAD_REQUEST)
                .entity(JSONUtil.asJson(deleteResult))
                .build();
    }


    // ====================   /userbrowser/users   =====================================
    @GET
    @Path("users")
    public Response getFilteredUsers(
            @Context HttpServletRequest request,
            @QueryParam("lastActivityPeriod") String lastActivityPeriod,
            @QueryParam("activityStatus") String filterActivityStatus,
            @QueryParam("contentPattern") String filterContentPattern,
            @QueryParam("inGroups") Set<String> filterInGroups,
            @QueryParam("notInGroups") Set<String> filterNotInGroups,
            @QueryParam("applicationAccess") Set<String> filterApplicationAccess,
            @QueryParam("exclusionKeys") Set<String> filterExclusionKeys,
            @QueryParam("directoryId") Long filterDirectoryId,
            @QueryParam("page") Integer page,
            @QueryParam("limit") Integer limit,
            @QueryParam("sortAscending") Boolean sortAscending,
            @QueryParam("resultCacheDisabled") Boolean resultCacheDisabled,
            @QueryParam("filterTimeSinceLastActivityByLogin") Boolean filterTimeSinceLastActivityByLogin
    )
    throws InsufficientUserPrivilegeException {
        cp.privilegeChecker.checkSysAdmin(request);
        // No inclusion keys are supplied from this endpoint, so that filter is always empty for
        // searches started here.
        final Optional<UserFilterUtil.UserFilterParameters> filterParameters = prepareFilterParameters(lastActivityPeriod, filterActivityStatus, filterContentPattern,
                filterInGroups, filterNotInGroups, filterApplicationAccess, filterExclusionKeys, Collections.emptySet(),
                filterDirectoryId);
        if (!filterParameters.isPresent()) {
            return createMessageResponse(Response.Status.BAD_REQUEST.getStatusCode(), "Filter parameters are invalid.");
        }
        // Refresh and cancel URLs are built from the absolute application base URL plus the part
        // of this request's path up to "userbrowser/".
        final String baseUrl = EndpointUtil.assembleBaseUrl(cp.applicationProperties.getBaseUrl(UrlMode.ABSOLUTE),
                request.getContextPath(), request.getRequestURI());
        final String refreshUrl = baseUrl + REFRESH_URL_SUFFIX;
        final String cancelUrl = baseUrl + CANCEL_URL_SUFFIX;
        // Absent query parameters bind as null Boolean wrappers; both flags default to false here.
        // Page, limit and sortAscending, by contrast, go to Pagination unchanged, possibly null.
        if (resultCacheDisabled == null) {
            resultCacheDisabled = false;
        }
        if (filterTimeSinceLastActivityByLogin == null) {
            filterTimeSinceLastActivityByLogin = false;
        }
        return initiateJob(new FindUsersJob(cp, filterParameters.get(), resultCacheDisabled, filterTimeSinceLastActivityByLogin,
                        new Pagination(page, limit, sortAscending)), SCHEDULER_JOB_PREFIX_FIND_USERS, refreshUrl, cancelUrl);
    }

    // Normalizes raw query values into filter parameters and returns empty when the period cannot
    // be parsed or application access is contradictory; the caller turns empty into a 400.
    private Optional<UserFilterUtil.UserFilterParameters> prepareFilterParameters(
            String lastActivityPeriod,
            String filterActivityStatus,
            String filterContentPattern,
            Set<String> filterInGroups,
            Set<String> filterNotInGroups,
            Set<String> filterApplicationAccess,
            Set<String> filterExclusionKeys,
            Set<String> filterInclusionKeys,
            Long filterDirectoryId) {
        final Period filterLastActivityPeriod;
        try {
            // A blank or null period means no activity-period filter (null); any other text must
            // be an ISO-8601 period such as "P30D", or parsing fails and the whole filter is
            // rejected.
            filterLastActivityPeriod = lastActivityPeriod == null || lastActivityPeriod.trim().isEmpty()
                    ? null : Period.parse(lastActivityPeriod);
        } catch (DateTimeParseException e) {
            logger.trace("Incorrect last activity period format. Value: {}", lastActivityPeriod, e);
            logger.debug("Incorrect last activity period format. Value: {}, error message: {}", lastActivityPeriod, e.getMessage());
            return Optional.empty();
        }
        // Entries are trimmed and blanks dropped before the reserved-value check, so " any "
        // counts as "any" and a set of only blanks becomes empty.
        filterApplicationAccess = filterApplicationAccess == null || filterApplicationAccess.isEmpty() ? Collections.emptySet()
                : filterApplicationAccess.stream()
                        .map(String::trim)
                        .filter(name -> !name.isEmpty())
                        .collect(Collectors.toSet());
        final List<String> commonValuesUsed = new ArrayList<>(filterApplicationAccess);
        commonValuesUsed.retainAll(COMMON_VALUES);
        // Examples: {"any"} passes; {"none","any"} has two reserved values and fails; {"any","x"}
        // has one reserved value alongside another entry and fails; {"x","y"} has no reserved
        // value and passes.
        if (commonValuesUsed.size() > 1 || (commonValuesUsed.size() == 1 && filterApplicationAccess.size() > 1)) {
            return Optional.empty();
        }
        // Activity status uses Boolean.valueOf, so only "true" in any letter case gives true and
        // any other non-blank text gives false. Group and key sets are trimmed, stripped of blanks
        // and deduplicated. A missing directory id becomes -1.
        return Optional.of(new UserFilterUtil.UserFilterParameters(filterLastActivityPeriod,
                filterActivityStatus == null || filterActivityStatus.trim().isEmpty()
                        ? null : Boolean.valueOf(filterActivityStatus),
                filterContentPattern == null || filterContentPattern.trim().isEmpty()
                        ? null : filterContentPattern.trim(),
                filterInGroups == null || filterInGroups.isEmpty()
                        ? Collections.emptySet() : filterInGroups.stream()
                        .map(String::trim)
                        .filter(name -> !name.isEmpty())
                        .collect(Collectors.toSet()),
                filterNotInGroups == null || filterNotInGroups.isEmpty()
                        ? Collections.emptySet() : filterNotInGroups.stream()
                        .map(String::trim)
                        .filter(name -> !name.isEmpty())
                        .collect(Collectors.toSet()),
                filterApplicationAccess,
                filterExclusionKeys == null || filterExclusionKeys.isEmpty()
                        ? Collections.emptySet() : filterExclusionKeys.stream()
                        .map(String::trim)
                        .filter(key -> !key.isEmpty())
                        .collect(Collectors.toSet()),
                filterInclusionKeys == null || filterInclusionKeys.isEmpty()
                        ? Collections.emptySet() : filterInclusionKeys.stream()
                        .map(String::trim)
                        .filter(key -> !key.isEmpty())
                        .collect(Collectors.toSet()),
                filterDirectoryId == null ? -1 : filterDirectoryId
                ));
    }

    // Public so other code can return the same message shape: JSON built from a
    // MessageResponseContent holding the text, marked no-cache.
    public static Response createMessageResponse(final int status, final String message) {
        return Response.status(status)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(MessageResponseContent.toJsonString(message))
                .cacheControl(CACHE_CONTROL_NO_CACHE)
                .build();
    }

    // Serialized by JSONUtil; the getter exposes the single message field as the payload's
    // content.
    private static class MessageResponseContent {
        private final String message;
        private MessageResponseContent(String message) {
            this.message = message;
        }
        public String getMessage() {
            return message;
        }
        public static String toJsonString(String message) {
            return JSONUtil.asJson(new MessageResponseContent(message));
        }
    }


    // ====================   /userbrowser/results   =====================================
    @GET
    @Path("results")
    public Response getResult(@Context HttpServletRequest request,
            @QueryParam("id") int id)
    throws InsufficientUserPrivilegeException {
        cp.privilegeChecker.checkSysAdmin(request);
        // An unrecognized id, expired or never issued, returns 404 before any job state is used;
        // the job lookup beforehand may find nothing.
        final ResultManager.Result result = cp.resultManager.getResultJson(id);
        final SchedulerManagerJob job = cp.schedulerManager.findJobByParameter(SCHEDULER_JOB_PARAMETER_NAME_RESULT_ID, Integer.toString(id));
        if (!result.isRecognized()) {
            return createMessageResponse(Status.NOT_FOUND.getStatusCode(), "Result expired or unknown.");
        }
        final String baseUrl = EndpointUtil.assembleBaseUrl(cp.applicationProperties.getBaseUrl(UrlMode.ABSOLUTE),
                request.getContextPath(), request.getRequestURI());
        final String refreshUrl = baseUrl + REFRESH_URL_SUFFIX;
        final String cancelUrl = baseUrl + CANCEL_URL_SUFFIX;
        final Task.Status taskStatus;
        // An empty result means the job has not produced output: it is NEW while the job still
        // exists and has not terminated, otherwise CANCELLED. Output that is partial gives RUNNING
        // while the job is alive and CANCELLED once it is gone; a null or false partial flag
        // counts as finished, so DONE.
        if (result.isEmpty()) {
            taskStatus = job == null || job.isTerminated() ? Task.Status.CANCELLED : Task.Status.NEW;
        } else {
            taskStatus = Boolean.TRUE.equals(result.isPartial())
                    ? (job == null || job.isTerminated() ? Task.Status.CANCELLED : Task.Status.RUNNING)
                    : Task.Status.DONE;
        }

        final String resultJson = result.getResultJson();
        // The literal text "null" is treated like a missing result, so no JSON node is built for
        // it.
        final JsonNode resultNode = resultJson == null || resultJson.equalsIgnoreCase("null")
                ? null : JSONUtil.asJsonNode(resultJson);

        final LongRunningTaskStatusEntity<?> statusEntity;
        // Only NEW and RUNNING carry refresh and cancel URLs, so clients stop polling on DONE or
        // CANCELLED. RUNNING and DONE carry the partial or final result node; NEW, and CANCELLED
        // with no output, carry the job's initial result, or null when no job is found.
        switch (taskStatus) {
        case RUNNING:
            statusEntity = new DefaultLongRunningTaskStatusEntity<>(
                    Task.Status.RUNNING,
                    refreshUrl + id,
                    REFRESH_URL_PERIOD_SEC,
                    0,
                    cancelUrl + id,
                    resultNode);
            break;
        case DONE:
            statusEntity = new DefaultLongRunningTaskStatusEntity<>(Task.Status.DONE, resultNode);
            break;
        case CANCELLED:
            statusEntity = new DefaultLongRunningTaskStatusEntity<>(Task.Status.CANCELLED,
                    result.isEmpty() ? (job == null ? null : job.getInitialResult()) : resultNode);
            break;
        case NEW:
        default:
            statusEntity = new DefaultLongRunningTaskStatusEntity<>(
                    Task.Status.NEW,
                    refreshUrl + id,
                    REFRESH_URL_PERIOD_SEC,
                    0,
                    cancelUrl + id,
                    job == null ? null : job.getInitialResult());
            break;
        }

        return Response.ok(JSONUtil.asJson(statusEntity), MediaType.APPLICATION_JSON_TYPE)
                .cacheControl(CACHE_CONTROL_NO_CACHE)
                .build();
    }
    // ====================   /userbrowser/results/cancel   =====================================

    @POST
    @Path("results/cancel")
    public Response cancelJob(@Context HttpServletRequest request,
            @QueryParam("resultId") int resultId)
    throws InsufficientUserPrivilegeException {
        cp.privilegeChecker.checkSysAdmin(request);
        // Cancels whichever scheduled job has this result id, then answers with the same status
        // body a poll would return; getResult checks privileges again.
        cp.schedulerManager.cancelByParameter(SCHEDULER_JOB_PARAMETER_NAME_RESULT_ID, Integer.toString(resultId));
        return getResult(request, resultId);
    }


    // Registers the result id before scheduling because the id must go into the job's parameters.
    // The job is scheduled to run once with no start date. If the scheduler returns no job id, the
    // answer is 500 and no status URL is given.
    private Response initiateJob(final SchedulerManagerJob job, final String jobNamePrefix,
            final String refreshUrl, final String cancelUrl) {
        final int resultId = cp.resultManager.initiateResult(job);
        final Optional<JobId> scheduledJobIdOptional = cp.schedulerManager.schedule(Schedule.runOnce(null),
                job, jobNamePrefix, Collections.singletonMap(SCHEDULER_JOB_PARAMETER_NAME_RESULT_ID, resultId));
        if (!scheduledJobIdOptional.isPresent()) {
            return createMessageResponse(Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Processing problem.");
        }
        // Runs only after successful scheduling; it logs and does not change the response.
        validateSchedulerWork(resultId);
        // The initial status has no result payload; the first poll of the refresh URL gives the
        // real state.
        final LongRunningTaskStatusEntity<Void> status = new DefaultLongRunningTaskStatusEntity<>(
                Task.Status.NEW,
                refreshUrl + resultId,
                REFRESH_URL_PERIOD_SEC,
                0,
                cancelUrl + resultId,
                null);

        return Response.ok(JSONUtil.asJson(status), MediaType.APPLICATION_JSON_TYPE)
                .cacheControl(CACHE_CONTROL_NO_CACHE)
                .build();
    }

    // Checks that the job just scheduled can be found again by its result-id parameter and logs an
    // error if not.
    private void validateSchedulerWork(int resultId) {
        if (cp.schedulerManager.findJobByParameter(SCHEDULER_JOB_PARAMETER_NAME_RESULT_ID, Integer.toString(resultId)) == null) {
            logger.error("Fatal problem with Atlassian Scheduler detected!");
        }
    }

    public static class EndpointUtil {

        private static final Logger logger = LoggerFactory.getLogger(EndpointUtil.class);

        /**
         * Joins the base URL, the context path when the base does not already end with it, and the
         * request path cut after its last "userbrowser", using single slashes. Example: base
         * ending in "/ctx", context "/ctx", request URI "/ctx/rest/x/userbrowser/users": the
         * context is dropped as already present, the URI becomes "rest/x/userbrowser/users", then
         * "rest/x/userbrowser/", and the result is the base plus "/rest/x/userbrowser/".
         */
        @Nonnull
        public static String assembleBaseUrl(@Nonnull final String absoluteBaseUrl,
                @Nullable final String contextPath,
                @Nonnull final String requestURI) {
            logger.debug("absoluteBaseUrl: {} contextPath: {} requestURI: {}", absoluteBaseUrl, contextPath, requestURI);
            final String effectiveContextPath;
            // An empty context path counts as contained by any base, so it is left out of the
            // join.
            if (contextPath == null || absoluteBaseUrl.endsWith(contextPath)) {
                effectiveContextPath = null;
            } else {
                effectiveContextPath = stripTrailingSlash(stripLeadingSlash(contextPath));
            }
            String effectiveRequestURI = stripLeadingSlash(requestURI);
            // Removing the context prefix keeps it from appearing twice when the base URL already
            // ends with it.
            if (contextPath != null && requestURI.startsWith(contextPath)) {
                effectiveRequestURI = requestURI.substring(contextPath.length());
                effectiveRequestURI = stripLeadingSlash(effectiveRequestURI);
            }
            final String strippedRequestUri = stripRequestURI(effectiveRequestURI);

            final String effectiveBaseUrl = stripTrailingSlash(absoluteBaseUrl);
            logger.debug("effectiveBaseUrl: {} effectiveContextPath: {} requestURI (stripped): {} requestURI (before strip): {} ",
                    effectiveBaseUrl, effectiveContextPath, strippedRequestUri, requestURI);
            // Null parts are skipped, so a missing context path adds no extra slash.
            String result = Stream.of(effectiveBaseUrl, effectiveContextPath, strippedRequestUri)
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining("/"));
            logger.debug("Result: {}", result);
            return result;
        }

        /**
         * Removes one leading slash only: "//a" becomes "/a".
         */
        @Nullable
        public static String stripLeadingSlash(@Nullable final String str) {
            if (str == null) {
                return null;
            }
            if (str.startsWith("/")) {
                return str.substring(1);
            }
            return str;
        }

        /**
         * Removes one trailing slash only: "a//" becomes "a/".
         */
        @Nullable
        public static String stripTrailingSlash(@Nullable final String str) {
            if (str == null) {
                return null;
            }
            if (str.endsWith("/")) {
                return str.substring(0, str.length() - 1);
            }
            return str;
        }

        /**
         * Keeps everything before the last "userbrowser" and appends "userbrowser/", so
         * "a/userbrowser/userbrowser/users" gives "a/userbrowser/userbrowser/". If "userbrowser"
         * is absent, lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException.
         */
        @Nullable
        public static String stripRequestURI(@Nullable final String requestURI) {
            if (requestURI == null) {
                return null;
            }
            final int lastIndex = requestURI.lastIndexOf("userbrowser");
            // the last occurrence is used, because the URL may contain the string "userbrowser" more than once
            String firstPart = requestURI.substring(0, lastIndex);
            return firstPart + "userbrowser/";
        }

        private EndpointUtil() { }

    }

}
