/*
 * Holds the attachment stage of a debugger together with the job id and name it concerns. It is a
 * plain mutable holder that starts detached, with an empty job id and a null name until they are
 * set.
 */
package com.telbetix.jardis.jariko.dap.handler;

/**
 * Whether a debugger attached for a job, and for which one
 */
public class DebugAttachedState {

    private AttachedState attachedState = AttachedState.detached;
    private String jobId = "";
    private String name;

    public AttachedState getAttachedState() {
        return attachedState;
    }

    public void setAttachedState(AttachedState attachedState) {
        this.attachedState = attachedState;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
