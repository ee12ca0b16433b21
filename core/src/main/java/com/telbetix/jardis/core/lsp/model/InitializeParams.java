/*
 * Initialize request as this code reads it: free-form initializationOptions as a map, and the
 * client's open workspace folders. Either may be null.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;
import java.util.Map;

public class InitializeParams {
    private Map<String, Object> initializationOptions;
    private List<WorkspaceFolder> workspaceFolders;

    public Map<String, Object> getInitializationOptions() {
        return initializationOptions;
    }

    public List<WorkspaceFolder> getWorkspaceFolders() {
        return workspaceFolders;
    }
}
