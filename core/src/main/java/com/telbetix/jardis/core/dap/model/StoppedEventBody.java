/*
 * Why execution stopped and in which thread; reason stays null until set, and threadId is a long
 * like Thread.id.
 */
package com.telbetix.jardis.core.dap.model;

public class StoppedEventBody {
    private Reason reason;
    private long threadId;

    public void setReason(Reason reason) {
        this.reason = reason;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public enum Reason {
        entry,
        step,
        breakpoint
    }
}
