/*
 * Immutable value of a task's status, polling URL and period, progress, cancel URL and result,
 * stored as given without checks.
 */
package de.priritor.commons.task.impl;

import de.priritor.commons.task.api.LongRunningTaskStatusEntity;
import de.priritor.commons.task.api.Task;

public class DefaultLongRunningTaskStatusEntity<T> implements LongRunningTaskStatusEntity<T> {

    private final Task.Status status;
    private final String refreshUrl;
    private final int refreshPeriodSec;
    private final int progress;
    private final String cancelUrl;
    private final T result;

    /**
     * Accepts nulls, including a null status.
     */
    public DefaultLongRunningTaskStatusEntity(Task.Status status, String refreshUrl, int refreshPeriodSec, int progress,
            String cancelUrl, T result) {
        this.status = status;
        this.refreshUrl = refreshUrl;
        this.refreshPeriodSec = refreshPeriodSec;
        this.progress = progress;
        this.cancelUrl = cancelUrl;
        this.result = result;
    }

    /**
     * A finished task: nothing to poll or cancel.
     */
    public DefaultLongRunningTaskStatusEntity(Task.Status status, T result) {
        // For example (DONE, list) gives refreshUrl and cancelUrl null, refreshPeriodSec 0,
        // progress 0 and the list as result.
        this(status, null, 0, 0, null, result);
    }

    @Override
    public Task.Status getStatus() {
        return status;
    }

    @Override
    public String getRefreshUrl() {
        return refreshUrl;
    }

    @Override
    public int getRefreshPeriodSec() {
        return refreshPeriodSec;
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public String getCancelUrl() {
        return cancelUrl;
    }

    @Override
    public T getResult() {
        return result;
    }
}
