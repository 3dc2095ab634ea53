package de.priritor.commons.task.api;

/**
 * A long running task that a client starts and then polls.
 */
public interface Task {

    enum Status {
        NEW,
        RUNNING,
        DONE,
        CANCELLED
    }
}
