/*
 * Command to run by name, with untyped arguments whose shape is defined by each command.
 */
package com.telbetix.jardis.core.lsp.model;

public class ExecuteCommandParams {
    private String command;
    private Object[] arguments;

    public String getCommand() {
        return command;
    }

    public Object[] getArguments() {
        return arguments;
    }
}
