package de.priritor.atlasuser.api;

/**
 * Handed to a long running operation, which stops early once the handle is cancelled.
 */
public final class CancelHandle {

    private volatile boolean cancelled;

    private CancelHandle() {
    }

    public static CancelHandle create() {
        return new CancelHandle();
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
