/*
 * Wraps the platform scheduler so that in-memory job objects can be run by id: each scheduled job
 * gets a unique id and is kept in a map, and runJob looks it up when the scheduler fires.
 * Scheduling requested before the plugin-enabled event is queued under a lock and replayed once
 * this class has registered itself as the job runner. A zero-interval schedule marks a one-shot
 * job, which is cancelled after its first run. Cancelled jobs move to a removed-jobs map so they
 * can still be found by id or by parameter, and an hourly job purges entries older than twelve
 * hours.
 */
package de.priritor.userbrowser.scheduler;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import de.priritor.userbrowser.util.PluginEnabledEventListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service class maintaining asynchronous run functionality.
 */
@Component
public class SchedulerManager extends PluginEnabledEventListener implements JobRunner {
	private static final Logger log = LoggerFactory.getLogger(SchedulerManager.class);
	private static final String REMOVED_JOBS_STORAGE_PREFIX = "scheduler-manager-removed-jobs-check";
	/**
	 * The purge runs every hour and drops removed jobs older than 12 hours, so a cancelled job
	 * stays findable for roughly 12 to 13 hours after removal.
	 */
	private static final long REMOVED_JOBS_STORAGE_CHECK_PERIOD_MS = TimeUnit.HOURS.toMillis(1);
	private static final long REMOVED_JOBS_STORAGE_PERIOD_MS = TimeUnit.HOURS.toMillis(12);

	private final JobRunnerKey jobRunnerKey = JobRunnerKey.of(SchedulerManager.class.getName());
	private final SchedulerService scheduler;
	/**
	 * Holds the live jobs, keyed by the id given to the scheduler. runJob can only execute jobs
	 * found here or in the removed map.
	 */
	private final Map<JobId, SchedulerManagerJob> jobIdToJobMap = new ConcurrentHashMap<>();
	/**
	 * Holds cancelled or completed jobs with their parameters and removal time, so that lookups by
	 * id or by parameter still succeed after removal.
	 */
	private final Map<JobId, RemovedJobContainer> jobIdToRemovedJobMap = new ConcurrentHashMap<>();
	private final Lock initializeLock = new ReentrantLock();

	/**
	 * Stays non-null until the plugin-enabled handler has run; while it is non-null,
	 * addPostInitializationAction queues work instead of scheduling it. After initialization it is
	 * null, and calls schedule directly. It is only touched under initializeLock.
	 */
	private List<Runnable> postInitializeActions = new ArrayList<>();

	@Autowired
	public SchedulerManager(@ComponentImport EventPublisher eventPublisher,
							@ComponentImport SchedulerService scheduler) {
		super(eventPublisher);
		this.scheduler = scheduler;
	}

	/**
	 * Only unschedules the matching jobs from the scheduler; their entries in jobIdToJobMap are
	 * left in place.
	 */
	public void unScheduleExistingAutoDeactivationJob() {
		List<JobDetails> jobsByJobRunnerKey = scheduler.getJobsByJobRunnerKey(jobRunnerKey);
		for (JobDetails jobDetails : jobsByJobRunnerKey) {
			if (jobDetails.getJobId().toString().startsWith(SchedulerManager.class.getName() + ":auto-deactivation:")) {
				scheduler.unscheduleJob(jobDetails.getJobId());
				log.debug("Unscheduled existing auto deactivation job: {}", jobDetails.getJobId());
			}
		}
	}

	/**
	 * Returns nothing, so the caller never sees the job id, and a scheduling failure, whether
	 * immediate or deferred, is only logged by schedule.
	 */
	public void addPostInitializationAction(Schedule schedule, SchedulerManagerJob job, @Nullable String jobNamePrefix) {
		useInitializationLock(() -> {
			if (postInitializeActions == null) {
				log.debug("Scheduling {}", jobNamePrefix);
				schedule(schedule, job, jobNamePrefix);
			} else {
				log.debug("Added {} to be scheduled", jobNamePrefix);
				postInitializeActions.add(() -> schedule(schedule, job, jobNamePrefix));
			}
		});
	}

	@Override
	protected void processPluginEnabledEvent(PluginEnabledEvent pluginEnabledEvent) {
		// Registering first means that the jobs scheduled below, including queued ones, find this
		// runner in place when they fire.
		scheduler.registerJobRunner(jobRunnerKey, this);

		// Purges removed jobs older than REMOVED_JOBS_STORAGE_PERIOD_MS; for example, a job
		// removed at t=0 is dropped by the first hourly check after t=12h.
		schedule(Schedule.forInterval(REMOVED_JOBS_STORAGE_CHECK_PERIOD_MS, null), request -> {
					long currentTs = System.currentTimeMillis();
					jobIdToRemovedJobMap.values().removeIf(container ->
							currentTs - container.getTimestamp() > REMOVED_JOBS_STORAGE_PERIOD_MS);
				},
				REMOVED_JOBS_STORAGE_PREFIX
		);

		log.info("{} initialized", SchedulerManager.class.getSimpleName());
		// The replay runs under the same lock that addPostInitializationAction takes, so no action
		// can be queued after the replay and then lost. Setting the list to null switches later
		// calls to direct scheduling.
		useInitializationLock(() -> {
			postInitializeActions.forEach(Runnable::run);
			postInitializeActions.clear();
			postInitializeActions = null;
		});
	}

	public Optional<JobId> schedule(Schedule schedule, SchedulerManagerJob job, @Nullable String jobNamePrefix) {
		return schedule(schedule, job, jobNamePrefix, Collections.emptyMap());
	}

	/**
	 * Scheduler failures are not thrown to the caller: SchedulerServiceException and runtime
	 * exceptions are logged as a warning and turned into an empty Optional.
	 */
	public Optional<JobId> schedule(Schedule schedule, SchedulerManagerJob job, @Nullable String jobNamePrefix,
									@Nonnull Map<String, Serializable> parameters) {
		try {
			return Optional.of(internalSchedule(schedule, job, jobNamePrefix, parameters));
		} catch (SchedulerServiceException | RuntimeException e) {
			log.warn("Exception when scheduling the new job", e);
			return Optional.empty();
		}
	}

	private JobId internalSchedule(Schedule schedule, SchedulerManagerJob job, @Nullable String jobNamePrefix,
								   @Nonnull Map<String, Serializable> parameters) throws SchedulerServiceException {
		// Ids take the form "<runner key>:<prefix>:<uuid>", or "<runner key>:<uuid>" when there is
		// no prefix; the random UUID keeps ids distinct when the prefix is the same.
		JobId jobId = JobId.of(jobRunnerKey.toString() + ":"
				+ (jobNamePrefix == null ? "" : jobNamePrefix + ":") + UUID.randomUUID());

		// An interval of 0 ms is treated as run-once: the job is wrapped so that runJob can
		// recognise it and cancel it after its first run.
		boolean executeOnlyOnce = schedule.getType() == Schedule.Type.INTERVAL &&
				schedule.getIntervalScheduleInfo().getIntervalInMillis() == 0L;
		// The entry is added before scheduleJob, so a job that fires at once is already found by
		// runJob; the catch removes it again if scheduling fails.
		jobIdToJobMap.put(jobId, executeOnlyOnce ? new ExecuteOnlyOnceSchedulerManagerJob(job) : job);
		try {
			scheduler.scheduleJob(jobId, JobConfig.forJobRunnerKey(jobRunnerKey)
					.withRunMode(RunMode.RUN_LOCALLY)
					.withSchedule(schedule)
					.withParameters(parameters));
		} catch (SchedulerServiceException | RuntimeException e) {
			// A job that never got scheduled is not active.
			jobIdToJobMap.remove(jobId);
			throw e;
		}
		log.info("Job scheduled: {}", jobId);
		return jobId;
	}

	/**
	 * Live jobs take precedence; removed jobs are still returned until the purge drops them, and
	 * null means neither map knows the id.
	 */
	@Nullable
	public SchedulerManagerJob findJob(JobId id) {
		SchedulerManagerJob job = jobIdToJobMap.get(id);
		if (job != null) {
			return job;
		}

		return Optional.ofNullable(jobIdToRemovedJobMap.get(id))
				.map(RemovedJobContainer::getJob)
				.orElse(null);
	}

	@Nullable
	public SchedulerManagerJob findJobByParameter(String parameterName, String parameterValue) {
		// First looks at jobs the scheduler still lists under this runner key, then falls back to
		// removed jobs. Values are compared by their string form, so a stored Integer 7 matches
		// "7".
		SchedulerManagerJob job = findJobIdByParameter(parameterName, parameterValue)
				.map(this::findJob)
				.orElse(null);
		if (job != null) {
			return job;
		}

		return jobIdToRemovedJobMap.values().stream()
				.filter(container -> parameterValue.equals(String.valueOf(container.getParameters().get(parameterName))))
				.findAny()
				.map(RemovedJobContainer::getJob)
				.orElse(null);
	}

	public Optional<JobDetails> getDetails(JobId id) {
		return Optional.ofNullable(scheduler.getJobDetails(id));
	}

	/**
	 * The parameters are read from the scheduler before unscheduling so they can be stored with
	 * the removed job. The method returns false when the scheduler has no details for the id.
	 */
	public boolean cancel(JobId jobId) {
		JobDetails details = scheduler.getJobDetails(jobId);
		return details != null && cancel(jobId, details.getParameters(), false);
	}

	/**
	 * Unschedules first, then moves the job to the removed map, and returns false if the job was
	 * not live (for example, already cancelled). A finished one-shot job is not terminated; any
	 * other job gets terminate so its running work can stop.
	 */
	private boolean cancel(JobId jobId, Map<String, Serializable> parameters, boolean terminatedOneTimeJob) {
		try {
			log.debug("Canceling job, job id: {}", jobId);
			scheduler.unscheduleJob(jobId);
			SchedulerManagerJob job = jobIdToJobMap.remove(jobId);
			if (job == null) {
				return false;
			}
			log.debug("Moving job to removed jobs, job id: {}", jobId);
			jobIdToRemovedJobMap.put(jobId, new RemovedJobContainer(job, parameters));
			if (terminatedOneTimeJob) {
				log.info("One time job completed: {}", jobId);
			} else {
				job.terminate();
			}
			return true;
		} catch (RuntimeException e) {
			log.warn("Error when canceling the job: {}", jobId, e);
			return false;
		}
	}

	public boolean cancelByParameter(String parameterName, String parameterValue) {
		log.debug("Canceling job by parameter. Parameter name: {}, parameter value: {}", parameterName, parameterValue);
		return findJobIdByParameter(parameterName, parameterValue)
				.map(this::cancel)
				.orElse(false);
	}

	@Override
	public JobRunnerResponse runJob(JobRunnerRequest request) {
		SchedulerManagerJob job = findJob(request.getJobId());
		if (job == null) {
			log.warn("Requested job not found: {}", request);
			return JobRunnerResponse.failed("Requested job not found: " + request);
		}

		try {
			log.debug("Job executing: {}", request.getJobId());
			job.processSchedulerJob(request);
			log.debug("Job executed: {}", request.getJobId());
			return JobRunnerResponse.success();
		} catch (RuntimeException e) {
			log.warn("Job execution failed. Job id: {}", request.getJobId(), e);
			return JobRunnerResponse.failed(e);
		} finally {
			// Runs whether the job succeeded, threw or failed, so a one-shot job always leaves the
			// live map after its run, keeping the request's parameters for later lookup.
			if (job instanceof ExecuteOnlyOnceSchedulerManagerJob) {
				cancel(request.getJobId(), request.getJobConfig().getParameters(), true);
			}
		}
	}

	/**
	 * Only jobs the scheduler still holds are considered, and the first match wins when several
	 * jobs share the value.
	 */
	private Optional<JobId> findJobIdByParameter(@Nonnull String parameterName, @Nonnull String parameterValue) {
		return scheduler.getJobsByJobRunnerKey(jobRunnerKey).stream()
				.filter(jobDetails -> parameterValue.equals(String.valueOf(jobDetails.getParameters().get(parameterName))))
				.map(JobDetails::getJobId)
				.findFirst();
	}

	@Override
	protected void destroyInternal() {
		try {
			scheduler.unregisterJobRunner(jobRunnerKey);
			// cancel removes keys while this iterates, which ConcurrentHashMap's weakly consistent
			// iterators allow without a ConcurrentModificationException.
			jobIdToJobMap.keySet().forEach(this::cancel);
			log.info("{} shut down", getClass().getSimpleName());
		} catch (RuntimeException e) {
			log.warn("Exception when shutting down {}: {}", getClass().getSimpleName(), this, e);
		}
	}

	/**
	 * The timestamp is taken at construction, so a job's age for the purge counts from its
	 * removal.
	 */
	private static final class RemovedJobContainer {
		private final SchedulerManagerJob job;
		private final Map<String, Serializable> parameters;
		private final long timestamp;

		public RemovedJobContainer(SchedulerManagerJob job, @Nullable Map<String, Serializable> parameters) {
			this.job = job;
			this.parameters = parameters == null ? Collections.emptyMap() : parameters;
			this.timestamp = System.currentTimeMillis();
		}

		public SchedulerManagerJob getJob() {
			return job;
		}

		public Map<String, Serializable> getParameters() {
			return parameters;
		}

		public long getTimestamp() {
			return timestamp;
		}
	}

	/**
	 * Works as a marker: runJob checks for this type with instanceof to find one-shot jobs, and
	 * every call is passed to the wrapped job.
	 */
	private static final class ExecuteOnlyOnceSchedulerManagerJob implements SchedulerManagerJob {
		private final SchedulerManagerJob targetJob;

		private ExecuteOnlyOnceSchedulerManagerJob(SchedulerManagerJob targetJob) {
			this.targetJob = targetJob;
		}

		@Override
		public void processSchedulerJob(JobRunnerRequest request) {
			targetJob.processSchedulerJob(request);
		}

		@Override
		public void terminate() {
			targetJob.terminate();
		}

		@Override
		public boolean isTerminated() {
			return targetJob.isTerminated();
		}
	}

	/**
	 * Serialises access to postInitializeActions between the plugin-enabled handler and
	 * addPostInitializationAction.
	 */
	private void useInitializationLock(Runnable action) {
		initializeLock.lock();
		try {
			action.run();
		} finally {
			initializeLock.unlock();
		}
	}
}
