package com.telbetix.jardis.core.dap.model;

public class AttachRequestArguments {
    private String jobId;
    private String name;

    public String getJobId() {
        return jobId;
    }

    public String getName() {
        return name;
    }
}
