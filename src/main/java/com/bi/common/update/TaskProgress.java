package com.bi.common.update;

/**
 * Progress of one file in one phase, fed from a worker thread.
 */
public class TaskProgress {

    /** Phase this progress belongs to. */
    private final ActionStatus status;
    private long totalWork;
    private long workDone;
    private boolean completed;

    public TaskProgress(final ActionStatus status, final long totalWork) {
        this.status = status;
        this.totalWork = totalWork;
    }

    /**
     * Also replaces the total, so a size learned mid-transfer can correct the one given at
     * construction.
     */
    public synchronized void updateProgress(final long workDone, final long max) {
        this.workDone = workDone;
        this.totalWork = max;
    }

    /** Marks the work as done. */
    public synchronized void complete() {
        // Uses the latest total, which updateProgress may have changed.
        this.workDone = totalWork;
        this.completed = true;
    }
}
