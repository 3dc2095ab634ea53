package de.priritor.userbrowser.scheduler;

import com.atlassian.scheduler.JobRunnerRequest;

/**
 * Contract to follow for the jobs that should be executed by the {@link SchedulerManager}.
 */
@FunctionalInterface
public interface SchedulerManagerJob {

	void processSchedulerJob(JobRunnerRequest request);

	/**
	 * Jobs that don't override this ignore cancellation, and isTerminated() stays false.
	 */
	default void terminate() {
		// nothing by default
	}

	default boolean isTerminated() {
		return false;
	}

	/**
	 * Null unless a job supplies an initial result.
	 */
	default Object getInitialResult() {
		return null;
	}

}
