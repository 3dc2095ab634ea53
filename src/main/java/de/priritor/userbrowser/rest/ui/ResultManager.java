/*
 * Keeps job results in memory as JSON under integer ids, so that a job started now can be polled
 * later. A caller first gets an id from initiateResult, which stores the job's initial result
 * serialised to JSON and marked partial. The job then replaces that entry through
 * storePartialResultJson or storeResultJson, and readers fetch it with getResultJson. The
 * constructor also registers this object with the SchedulerManager to run every three hours.
 */
package de.priritor.userbrowser.rest.ui;

import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.config.Schedule;

import de.priritor.commons.util.JSONUtil;
import de.priritor.userbrowser.scheduler.SchedulerManager;
import de.priritor.userbrowser.scheduler.SchedulerManagerJob;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ResultManager implements SchedulerManagerJob {

    private static final long CLEAN_OLD_RESULT_INTERVAL_MS = TimeUnit.HOURS.toMillis(3);

    private static final long RESULT_VALIDITY_PERIOD_MS = TimeUnit.HOURS.toMillis(24);

    private static final Logger logger = LoggerFactory.getLogger(ResultManager.class);
    /**
     * Concurrent map shared by all methods; an entry exists only for an id that initiateResult
     * handed out.
     */
    private final Map<Integer, Result> resultMap;

    @Autowired
    public ResultManager(final SchedulerManager schedulerManager) {
        super();
        this.resultMap = new ConcurrentHashMap<>();

        schedulerManager.addPostInitializationAction(Schedule.forInterval(CLEAN_OLD_RESULT_INTERVAL_MS, null), this, "clean-old-rest-results");
    }

    @Override
    public void processSchedulerJob(final JobRunnerRequest jobRunnerRequest) {
        logger.warn("TODO: Clenaup the results!");
    }

    /**
     * Synchronized so that two callers computing nextId at the same time cannot receive the same
     * id.
     */
    public synchronized int initiateResult(final SchedulerManagerJob job) {
        final Object initialResult = job.getInitialResult();

        final Result result = new Result(true, JSONUtil.asJson(initialResult));

        final int newId = this.nextId();
        this.resultMap.put(newId, result);

        return newId;
    }

    /**
     * Refuses ids that were never initiated and returns false, so a job must call initiateResult
     * first; on success the entry is replaced by a final, non-partial result.
     */
    public boolean storeResultJson(final int id, @Nonnull final String resultJson) {
        final Result storedResult = resultMap.get(id);

        if (storedResult == null) {
            return false;
        }

        final Result newResult = new Result(false, resultJson);

        resultMap.put(id, newResult);

        return true;
    }

    /**
     * Same contract as storeResultJson, but the entry stays marked partial, for intermediate
     * output.
     */
    public boolean storePartialResultJson(final int id, @Nonnull final String resultJson) {
        final Result storedResult = resultMap.get(id);

        if (storedResult == null) {
            return false;
        }

        final Result newResult = new Result(true, resultJson);

        resultMap.put(id, newResult);

        return true;
    }

    /**
     * Never returns null: an unknown id yields an unrecognised Result whose partial flag and JSON
     * are both null.
     */
    public Result getResultJson(final int id) {
        final Result storedResult = resultMap.get(id);

        if (storedResult == null) {
            return new Result(false);
        }

        return storedResult;
    }

    /**
     * One more than the largest key, or 1 when the map is empty; with keys 1 and 3 the next id is
     * 4.
     */
    private int nextId() {
        return resultMap.isEmpty() ? 1 : Collections.max(resultMap.keySet()) + 1;
    }

    public static class Result {

        private final boolean recognized;
        private final Boolean partial;
        private final String  resultJson;

        public Result(final boolean partial, final String resultJson) {
            super();
            this.recognized = true;
            this.partial = partial;
            this.resultJson = resultJson;
        }

        public Result(final boolean recognized) {
            super();
            this.recognized = recognized;
            this.partial = null;
            this.resultJson = null;
        }

        public boolean isRecognized() {
            return recognized;
        }

        public boolean isEmpty() {
            return resultJson == null;
        }

        @Nullable
        public Boolean isPartial() {
            return partial;
        }

        @Nullable
        public String getResultJson() {
            return resultJson;
        }
    }

}
