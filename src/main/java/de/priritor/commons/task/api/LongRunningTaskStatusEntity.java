package de.priritor.commons.task.api;

/**
 * The state of a long running task as the client sees it. While the task is NEW or RUNNING the
 * client polls the refresh URL every refresh period and may call the cancel URL.
 */
public interface LongRunningTaskStatusEntity<T> {

    Task.Status getStatus();

    String getRefreshUrl();

    int getRefreshPeriodSec();

    int getProgress();

    String getCancelUrl();

    T getResult();
}
