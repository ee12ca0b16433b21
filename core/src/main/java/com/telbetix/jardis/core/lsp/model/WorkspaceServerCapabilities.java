/*
 * The workspace part of ServerCapabilities, nesting the workspace folder capabilities and the file
 * operation capabilities. Either nested object can stay null, and Gson then omits it from the JSON
 * it writes for the server capabilities.
 */
package com.telbetix.jardis.core.lsp.model;

public class WorkspaceServerCapabilities {
    private WorkspaceFoldersServerCapabilities workspaceFolders;
    private FileOperationsServerCapabilities fileOperations;

    public WorkspaceFoldersServerCapabilities getWorkspaceFolders() {
        return workspaceFolders;
    }

    public void setWorkspaceFolders(WorkspaceFoldersServerCapabilities workspaceFolders) {
        this.workspaceFolders = workspaceFolders;
    }

    public FileOperationsServerCapabilities getFileOperations() {
        return fileOperations;
    }

    public void setFileOperations(FileOperationsServerCapabilities fileOperations) {
        this.fileOperations = fileOperations;
    }
}
