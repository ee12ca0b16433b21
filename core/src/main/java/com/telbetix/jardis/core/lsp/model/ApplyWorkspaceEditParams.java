/*
 * Wraps the single workspace edit that the server asks the client to apply.
 */
package com.telbetix.jardis.core.lsp.model;

public class ApplyWorkspaceEditParams {
    private WorkspaceEdit edit;

    public void setEdit(WorkspaceEdit edit) {
        this.edit = edit;
    }
}
