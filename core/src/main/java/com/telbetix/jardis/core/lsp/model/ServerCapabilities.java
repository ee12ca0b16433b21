/*
 * Capabilities the server announces, grouped by area: document sync, completion, code actions,
 * document links, command execution and workspace features. Each field holds an options object
 * that stays null until its setter is called. The connection's Gson does not write null fields, so
 * an unset capability is simply absent from the JSON instead of appearing as null.
 */
package com.telbetix.jardis.core.lsp.model;

public class ServerCapabilities {
    private TextDocumentSyncOptions textDocumentSync;
    /**
     * A provider left null is dropped from the JSON, not written as null.
     */
    private CompletionOptions completionProvider;
    private CodeActionOptions codeActionProvider;
    private DocumentLinkOptions documentLinkProvider;
    private ExecuteCommandOptions executeCommandProvider;
    /**
     * Workspace capabilities nest further, holding workspace folder support and file operations.
     */
    private WorkspaceServerCapabilities workspace;

    public TextDocumentSyncOptions getTextDocumentSync() {
        return textDocumentSync;
    }

    public void setTextDocumentSync(TextDocumentSyncOptions textDocumentSync) {
        this.textDocumentSync = textDocumentSync;
    }

    public CompletionOptions getCompletionProvider() {
        return completionProvider;
    }

    public void setCompletionProvider(CompletionOptions completionProvider) {
        this.completionProvider = completionProvider;
    }

    public CodeActionOptions getCodeActionProvider() {
        return codeActionProvider;
    }

    public void setCodeActionProvider(CodeActionOptions codeActionProvider) {
        this.codeActionProvider = codeActionProvider;
    }

    public DocumentLinkOptions getDocumentLinkProvider() {
        return documentLinkProvider;
    }

    public void setDocumentLinkProvider(DocumentLinkOptions documentLinkProvider) {
        this.documentLinkProvider = documentLinkProvider;
    }

    public ExecuteCommandOptions getExecuteCommandProvider() {
        return executeCommandProvider;
    }

    public void setExecuteCommandProvider(ExecuteCommandOptions executeCommandProvider) {
        this.executeCommandProvider = executeCommandProvider;
    }

    public WorkspaceServerCapabilities getWorkspace() {
        return workspace;
    }

    public void setWorkspace(WorkspaceServerCapabilities workspace) {
        this.workspace = workspace;
    }
}
