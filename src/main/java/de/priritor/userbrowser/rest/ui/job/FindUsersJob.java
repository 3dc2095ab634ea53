/*
 * Runs the user filter as a background job and stores one page of user property maps, together
 * with the total hit count, as a table result. If the page cannot be read from the search result,
 * the search is run once more and the read is retried. A null search result, or a second failed
 * read, stores an empty page with total 0. The embedded cancel handle is passed into the search
 * and is also checked for each user while properties are collected.
 */
package de.priritor.userbrowser.rest.ui.job;

import com.atlassian.scheduler.JobRunnerRequest;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.reconfigure.api.RestfulTableResultEntity;
import de.priritor.userbrowser.provider.ComponentProvider;
import de.priritor.userbrowser.rest.ui.endpoint.Pagination;
import de.priritor.userbrowser.util.UserFilterUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduler job that finds the filtered users asynchronously and stores one page of their properties as the result.
 */
public class FindUsersJob extends UserPropertyAwareAbstractJob {
	private static final Logger log = LoggerFactory.getLogger(FindUsersJob.class);

	private final UserFilterUtil.UserFilterParameters filterParameters;
	/**
	 * In this class it only changes the wording of the debug message logged before the retry.
	 */
	private final boolean resultCacheDisabled;
	private final boolean filterTimeSinceLastActivityByLogin;

	public FindUsersJob(ComponentProvider cp, UserFilterUtil.UserFilterParameters filterParameters,
						boolean resultCacheDisabled, boolean filterTimeSinceLastActivityByLogin, Pagination pagination) {
		super(cp, pagination);
		this.filterParameters = filterParameters;
		this.resultCacheDisabled = resultCacheDisabled;
		this.filterTimeSinceLastActivityByLogin = filterTimeSinceLastActivityByLogin;
	}

	@SuppressWarnings("Duplicates")
	@Override
	public void processSchedulerJob(JobRunnerRequest request) {
		UserSearchResult searchResult = UserFilterUtil.getFilteredUsers(getComponentProvider(), filterParameters,
				getEmbeddedCancelHandle(), filterTimeSinceLastActivityByLogin);
		// A null search result still stores a result, an empty page with total 0, so the
		// "resultId" entry is filled rather than left without a result.
		if (searchResult == null) {
			storeResult(request, new RestfulTableResultEntity<>(Collections.emptyList(), 0));
			return;
		}

		List<Optional<AtlasUser>> optionalUsers;
		try {
			// Reading the page can throw when the existing search result is no longer usable. The
			// catch reruns the filter once and reads the page again, and falls back to an empty
			// page if that read fails as well.
			optionalUsers = searchResult.retrievePage(getOffset(), getLimit());
		} catch (AtlasUserOperationFailedException | AtlasUserRuntimeException firstAttemptException) {
			log.debug("Unable to use {} cached search result. Attempting to retrieve a new one.",
					resultCacheDisabled ? "non-" : "", firstAttemptException);
			searchResult = UserFilterUtil.getFilteredUsers(getComponentProvider(), filterParameters,
					getEmbeddedCancelHandle(), filterTimeSinceLastActivityByLogin);
			if (searchResult == null) {
				storeResult(request, new RestfulTableResultEntity<>(Collections.emptyList(), 0));
				return;
			}
			try {
				optionalUsers = searchResult.retrievePage(getOffset(), getLimit());
			} catch (AtlasUserOperationFailedException | AtlasUserRuntimeException secondAttemptException) {
				log.error("Problem with retrieving a page from the user search result. Offset: {}, limit: {}", getOffset(),
						getLimit(), secondAttemptException);
				storeResult(request, new RestfulTableResultEntity<>(Collections.emptyList(), 0));
				return;
			}
		}

		// The stream is lazy, so isTerminated is checked before each user's properties are
		// collected. Entries with no user get the placeholder properties, and entries whose
		// collection returns empty are dropped. Example: with a limit of 50 and a terminate after
		// 10 users, at most 10 rows are stored.
		List<Map<String, Object>> usersProperties = optionalUsers.stream()
				.filter(unused -> !isTerminated())
				.map(optionalAtlasUser -> optionalAtlasUser.isPresent()
						? collectProperties(optionalAtlasUser.get())
						: collectPropertiesForNewDummyUser())
				.filter(Optional::isPresent)
				.map(Optional::get)
				.collect(Collectors.toList());
		// The total is the full search size, not the page length, so a page trimmed by termination
		// or dropped entries still reports the overall count.
		storeResult(request, new RestfulTableResultEntity<>(usersProperties, searchResult.size()));
	}
}
