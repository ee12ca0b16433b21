/*
 * Receives the workspace messages of one connection, as exposed by LspHandler.getWorkspaceHandler.
 * The will-methods answer with a WorkspaceEdit before a file operation happens, and the
 * did-methods learn of it afterwards. Any HandlingRequestError thrown becomes an error response.
 */
package com.telbetix.jardis.core.lsp.handler;

import com.telbetix.jardis.core.lsp.model.CreateFilesParams;
import com.telbetix.jardis.core.lsp.model.DeleteFilesParams;
import com.telbetix.jardis.core.lsp.model.DidChangeWatchedFilesParams;
import com.telbetix.jardis.core.lsp.model.DidChangeWorkspaceFoldersParams;
import com.telbetix.jardis.core.lsp.model.ExecuteCommandParams;
import com.telbetix.jardis.core.lsp.model.RenameFilesParams;
import com.telbetix.jardis.core.lsp.model.WorkspaceEdit;

public interface WorkspaceHandler {

    WorkspaceEdit onWillCreateFiles(CreateFilesParams params) throws HandlingRequestError;

    void onDidCreateFiles(CreateFilesParams params) throws HandlingRequestError;

    WorkspaceEdit onWillRenameFiles(RenameFilesParams params) throws HandlingRequestError;

    void onDidRenameFiles(RenameFilesParams params) throws HandlingRequestError;

    /**
     * Receives the changes that match the globs registered through
     * LspHandlersUtils.createRegistrationParams.
     */
    void onDidChangeWatchedFiles(DidChangeWatchedFilesParams params) throws HandlingRequestError;

    WorkspaceEdit onWillDeleteFiles(DeleteFilesParams params) throws HandlingRequestError;

    void onDidDeleteFiles(DeleteFilesParams params) throws HandlingRequestError;

    /**
     * The type of the result depends on the command named in the params.
     */
    Object onExecuteCommand(ExecuteCommandParams params) throws HandlingRequestError;

    void onDidChangeWorkspaceFolders(DidChangeWorkspaceFoldersParams params) throws HandlingRequestError;
}
