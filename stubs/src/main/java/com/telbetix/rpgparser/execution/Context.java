/* Stand-in for jariko's execution Context, written from its callers in Jardis: what the main execution context of a thread holds. */
package com.telbetix.rpgparser.execution;

import com.telbetix.rpgparser.interpreter.SystemInterface;

public class Context {

    private final Configuration configuration;
    private final SystemInterface systemInterface;
    private String executionProgramName;

    public Context(Configuration configuration, SystemInterface systemInterface) {
        this.configuration = configuration;
        this.systemInterface = systemInterface;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public SystemInterface getSystemInterface() {
        return systemInterface;
    }

    public String getExecutionProgramName() {
        return executionProgramName;
    }

    public void setExecutionProgramName(String executionProgramName) {
        this.executionProgramName = executionProgramName;
    }
}
