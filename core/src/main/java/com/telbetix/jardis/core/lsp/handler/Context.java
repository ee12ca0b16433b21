package com.telbetix.jardis.core.lsp.handler;

import com.telbetix.jardis.core.lsp.model.LogMessageParams;
import com.telbetix.jardis.core.lsp.model.PublishDiagnosticsParams;
import com.telbetix.jardis.core.lsp.model.ResponseMessage;
import com.telbetix.jardis.core.lsp.model.ShowMessageParams;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * The LSP connection as its handlers see it
 */
public interface Context extends com.telbetix.jardis.core.Context {

    /**
     * Sends a request to the client; its answer reaches the callback, this method does not wait for it
     */
    void sendRequestMessage(String method, Object params, Consumer<ResponseMessage> callback) throws IOException;

    /**
     * A notification has no id, so the client sends back no response and no callback is taken.
     */
    void sendNotificationMessage(String method, Object params) throws IOException;

    /**
     * window/showMessage is shown to the user; sendLogMessage goes to the client's log instead.
     */
    void sendWindowShowMessage(ShowMessageParams showMessageParams) throws IOException;

    void sendLogMessage(LogMessageParams logMessageParams) throws IOException;

    void publishDiagnosticParams(PublishDiagnosticsParams publishDiagnosticsParams) throws IOException;

    /**
     * Shows an error to the user
     */
    void sendError(String message, Throwable throwable);

    int nextId();

    /**
     * Values kept for the connection and shared by its handlers through this context.
     */
    void putAttribute(String name, Object value);

    Object getAttribute(String name);

}
