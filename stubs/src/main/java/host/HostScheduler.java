/*
 * Stand-in for the host product's scheduler (SchedulerService): jobs run on a thread pool, each
 * run calling the JobRunner registered for the job's JobRunnerKey. An interval of 0 runs the job
 * once, any other interval repeats it; the first run is at the schedule's first run time, or now.
 * A job's details are kept until it is unscheduled.
 */
package host;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.IntervalScheduleInfo;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs jobs on a pool of four threads, with jobs held only in memory. scheduleJob first cancels
 * any job with the same id, then schedules runs of that job's runner. The runner is looked up by
 * key at each run, so a runner registered after scheduling still runs. unscheduleJob cancels
 * without interrupting a run already going. A run whose runner is missing is skipped with a
 * warning, and a runner's runtime failure is only logged.
 */
public class HostScheduler implements SchedulerService {

    private static final Logger log = LoggerFactory.getLogger(HostScheduler.class);

    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4);
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, ScheduledJob> jobs = new LinkedHashMap<>();

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    /** Synchronized with unscheduleJob, so a job that unschedules itself at once finds its entry. */
    @Override
    public synchronized void scheduleJob(JobId jobId, JobConfig jobConfig) {
        unscheduleJob(jobId);
        final ScheduledJob job = new ScheduledJob(jobId, jobConfig);
        jobs.put(jobId, job);
        final IntervalScheduleInfo schedule = jobConfig.getSchedule().getIntervalScheduleInfo();
        final long delay = schedule.getFirstRunTime() == null ? 0
                : Math.max(0, schedule.getFirstRunTime().getTime() - System.currentTimeMillis());
        final Runnable run = () -> run(jobId, jobConfig);
        job.future = schedule.getIntervalInMillis() == 0
                ? pool.schedule(run, delay, TimeUnit.MILLISECONDS)
                : pool.scheduleAtFixedRate(run, delay, schedule.getIntervalInMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void unscheduleJob(JobId jobId) {
        final ScheduledJob job = jobs.remove(jobId);
        if (job != null) {
            job.future.cancel(false);
        }
    }

    @Override
    public synchronized JobDetails getJobDetails(JobId jobId) {
        return jobs.get(jobId);
    }

    @Override
    public synchronized List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return jobs.values().stream()
                .filter(job -> job.getJobRunnerKey().equals(jobRunnerKey))
                .collect(Collectors.<JobDetails>toList());
    }

    public void shutdown() {
        pool.shutdownNow();
    }

    private void run(JobId jobId, JobConfig jobConfig) {
        final JobRunner runner = runners.get(jobConfig.getJobRunnerKey());
        if (runner == null) {
            log.warn("No job runner registered for {}: job {} not run", jobConfig.getJobRunnerKey(), jobId);
            return;
        }
        try {
            final JobRunnerResponse response = runner.runJob(new JobRunnerRequest() {
                @Override
                public JobId getJobId() {
                    return jobId;
                }

                @Override
                public JobConfig getJobConfig() {
                    return jobConfig;
                }
            });
            log.info("Job {} ran: {}", jobId, response);
        } catch (RuntimeException e) {
            log.error("Job {} failed", jobId, e);
        }
    }

    private static final class ScheduledJob implements JobDetails {
        private final JobId jobId;
        private final JobConfig jobConfig;
        private ScheduledFuture<?> future;

        private ScheduledJob(JobId jobId, JobConfig jobConfig) {
            this.jobId = jobId;
            this.jobConfig = jobConfig;
        }

        @Override
        public JobId getJobId() {
            return jobId;
        }

        @Override
        public JobRunnerKey getJobRunnerKey() {
            return jobConfig.getJobRunnerKey();
        }

        @Override
        public Map<String, Serializable> getParameters() {
            return jobConfig.getParameters();
        }
    }
}
