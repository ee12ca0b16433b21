package com.telbetix.jardis.core.lsp.handler;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.lsp.model.CancelParams;
import com.telbetix.jardis.core.lsp.model.InitializeParams;
import com.telbetix.jardis.core.lsp.model.InitializeResult;
import com.telbetix.jardis.core.lsp.model.InitializedParams;
import com.telbetix.jardis.core.lsp.telbetix.handler.TelbetixHandler;

/**
 * Handles the LSP messages of one connection; each connection gets a new instance
 */
public interface LspHandler {

    /**
     * Gives the handler its connection; the context is what it later sends through.
     */
    void init(Context context);

    default void startJardisSession(JardisSession jardisSession) {
    }

    /**
     * The result carries the capabilities the server announces to the client.
     */
    InitializeResult onInitialize(InitializeParams initializeParams) throws HandlingRequestError;

    void onInitialized(InitializedParams initializedParams) throws HandlingRequestError;

    default void onShutdown() throws HandlingRequestError {
    }

    /**
     * By default a cancel is ignored and the request runs to its end.
     */
    default void onCancelRequest(CancelParams cancelParams) {
    }

    /**
     * Called once the connection is closed
     */
    default void cleanup() {
    }

    /**
     * @return the handler of the textDocument messages, null when they are not served
     */
    default TextDocumentHandler getTextDocumentHandler() {
        return null;
    }

    /**
     * @return the handler of the workspace messages, null when they are not served
     */
    default WorkspaceHandler getWorkspaceHandler() {
        return null;
    }

    /**
     * @return the handler of the telbetix messages, null when they are not served
     */
    default TelbetixHandler getTelbetixHandler() {
        return null;
    }
}
