package de.priritor.userbrowser.rest.ui;

import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.config.Schedule;

import de.priritor.commons.util.JSONUtil;
import de.priritor.userbrowser.scheduler.SchedulerManager;
import de.priritor.userbrowser.scheduler.SchedulerManagerJob;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds job results in memory by numeric id until they are replaced; nothing here removes entries.
 */
@Component
public class ResultManager implements SchedulerManagerJob {

    private static final long CLEAN_OLD_RESULT_INTERVAL_MS = TimeUnit.HOURS.toMillis(3);
    private static final long RESULT_VALIDITY_PERIOD_MS = TimeUnit.HOURS.toMillis(24);
    private static final Logger logger = LoggerFactory.getLogger(ResultManager.class);

    private final Map<Integer, Result> resultMap = new HashMap<>();

    @Autowired
    public ResultManager(SchedulerManager schedulerManager) {
        // Registers a recurring job every 3 hours, run once the scheduler manager has initialized.
        schedulerManager.addPostInitializationAction(
                Schedule.forInterval(CLEAN_OLD_RESULT_INTERVAL_MS, null),
                this,
                "clean-old-rest-results"
        );
    }

    @Override
    public void processSchedulerJob(JobRunnerRequest jobRunnerRequest) {
        // TODO: Clean up!
        logger.warn("TODO: Clenaup the results!");
    }

    /**
     * A new result starts as partial and holds the job's initial result as JSON.
     */
    public int initiateResult(SchedulerManagerJob job) {
        Object initialResult = job.getInitialResult();
        Result result = new Result(true, JSONUtil.asJson(initialResult));
        int newId = nextId();
        resultMap.put(newId, result);
        return newId;
    }

    /**
     * Only replaces an existing id and marks it final; an unknown id returns false and stores
     * nothing.
     */
    public boolean storeResultJson(int id, @Nonnull String resultJson) {
        Result storedResult = resultMap.get(id);
        if (storedResult == null) {
            return false;
        }

        Result newResult = new Result(false, resultJson);
        resultMap.put(id, newResult);
        return true;
    }

    /**
     * Same as storeResultJson, but the entry stays partial so callers keep polling.
     */
    public boolean storePartialResultJson(int id, @Nonnull String resultJson) {
        Result storedResult = resultMap.get(id);
        if (storedResult == null) {
            return false;
        }

        Result newResult = new Result(true, resultJson);
        resultMap.put(id, newResult);
        return true;
    }

    /**
     * An unknown id yields an unrecognized, empty result whose partial flag is null.
     */
    public Result getResultJson(int id) {
        Result storedResult = resultMap.get(id);
        if (storedResult == null) {
            return new Result(false);
        }

        return storedResult;
    }

    /**
     * Ids are one above the current maximum, e.g. keys {1, 2, 5} give 6; an empty map gives 1.
     */
    private int nextId() {
        return resultMap.isEmpty()
                ? 1
                : Collections.max(resultMap.keySet()) + 1;
    }

    public static class Result {

        private final boolean recognized;
        private final Boolean partial;
        private final String resultJson;

        /**
         * Results built from JSON are always recognized; partial is never null here.
         */
        public Result(boolean partial, String resultJson) {
            this.recognized = true;
            this.partial = partial;
            this.resultJson = resultJson;
        }

        /**
         * Used for lookups that matched nothing, so both partial and the JSON stay null.
         */
        public Result(boolean recognized) {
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
