package com.telbetix.jardis.core.dap.model;

/**
 * Read from the client's attach arguments; absent fields keep their defaults.
 */
public class AttachRequestArguments {
    // an attach without jobId is for any job
    private String jobId = "";
    private String name;

    public String getJobId() {
        return jobId;
    }

    public String getName() {
        return name;
    }
}
