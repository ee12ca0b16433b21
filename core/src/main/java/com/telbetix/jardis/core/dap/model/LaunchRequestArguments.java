/*
 * The program to launch; noDebug defaults to false, which means a debug run.
 */
package com.telbetix.jardis.core.dap.model;

public class LaunchRequestArguments {
    private String program;
    private boolean noDebug;

    public String getProgram() {
        return program;
    }

    public boolean isNoDebug() {
        return noDebug;
    }
}
