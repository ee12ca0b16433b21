/*
 * Execute command capability, listing the command names the server accepts.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class ExecuteCommandOptions {
    private List<String> commands;

    public List<String> getCommands() {
        return commands;
    }

    public void setCommands(List<String> commands) {
        this.commands = commands;
    }
}
