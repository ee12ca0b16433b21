/*
 * Serves the LSP side of a connection. It routes each incoming JSON-RPC request or notification by
 * method name to the handler or one of its sub-handlers, and writes a response when the request
 * carried an id. It is also the Context through which the handler sends requests and notifications
 * to the editor. A message without a method is taken as the answer to such a request: it is
 * matched by id to the callback that sendRequestMessage stored, and that callback runs on its own
 * executor. The handler is initialised in the constructor and cleaned up together with that
 * executor.
 */
package com.telbetix.jardis.endpoint;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.lsp.handler.Context;
import com.telbetix.jardis.core.lsp.handler.LspHandler;
import com.telbetix.jardis.core.lsp.handler.TextDocumentHandler;
import com.telbetix.jardis.core.lsp.handler.WorkspaceHandler;
import com.telbetix.jardis.core.lsp.model.CancelParams;
import com.telbetix.jardis.core.lsp.model.CodeActionParams;
import com.telbetix.jardis.core.lsp.model.CompletionItem;
import com.telbetix.jardis.core.lsp.model.CompletionParams;
import com.telbetix.jardis.core.lsp.model.CreateFilesParams;
import com.telbetix.jardis.core.lsp.model.DeleteFilesParams;
import com.telbetix.jardis.core.lsp.model.DidChangeTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidChangeWatchedFilesParams;
import com.telbetix.jardis.core.lsp.model.DidChangeWorkspaceFoldersParams;
import com.telbetix.jardis.core.lsp.model.DidCloseTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidOpenTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DidSaveTextDocumentParams;
import com.telbetix.jardis.core.lsp.model.DocumentLink;
import com.telbetix.jardis.core.lsp.model.DocumentLinkParams;
import com.telbetix.jardis.core.lsp.model.ExecuteCommandParams;
import com.telbetix.jardis.core.lsp.model.InitializeParams;
import com.telbetix.jardis.core.lsp.model.InitializedParams;
import com.telbetix.jardis.core.lsp.model.LogMessageParams;
import com.telbetix.jardis.core.lsp.model.MessageType;
import com.telbetix.jardis.core.lsp.model.PublishDiagnosticsParams;
import com.telbetix.jardis.core.lsp.model.RenameFilesParams;
import com.telbetix.jardis.core.lsp.model.ResponseMessage;
import com.telbetix.jardis.core.lsp.model.ShowMessageParams;
import com.telbetix.jardis.core.lsp.telbetix.handler.TelbetixHandler;
import com.telbetix.jardis.core.lsp.telbetix.model.ReadFileParams;

import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection carrying LSP (JSON-RPC 2.0)
 */
class LspConnection extends JardisConnection implements Context {

    private static final Logger LOGGER = LoggerFactory.getLogger(LspConnection.class);

    /**
     * Error codes reserved by JSON-RPC 2.0, sent in the error object of a response.
     */
    private static final int METHOD_NOT_FOUND = -32601;
    private static final int INTERNAL_ERROR = -32603;

    private final LspHandler handler;
    /**
     * Synchronized because handler tasks and callbacks may run on different threads; a name never
     * put gives null.
     */
    private final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<>());
    /**
     * Keyed by the id of each outgoing request; the entry is removed when its answer arrives, so a
     * second answer with the same id is dropped.
     */
    private final Map<Integer, Consumer<ResponseMessage>> callbacks = new ConcurrentHashMap<>();
    /**
     * Starts at 0, so the first id handed out is 1.
     */
    private final AtomicInteger ids = new AtomicInteger();
    // the client's answers reach their callbacks here, since a callback may take its time
    private final ExecutorService callbacksExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "LspConnection-callback");
        thread.setDaemon(true);
        return thread;
    });

    LspConnection(JardisServer server, Socket socket, LspHandler handler) throws IOException {
        super(server, socket);
        this.handler = handler;
        // Runs after all fields are set, so the handler can use this context from init on.
        handler.init(this);
    }

    @Override
    void onMessage(JsonObject message) {
        if (!message.has("method")) {
            // The answer's id must be numeric to match, since ids handed out here are integers; an
            // answer nobody waits for is ignored.
            Consumer<ResponseMessage> callback = callbacks.remove(message.get("id").getAsInt());
            if (callback != null) {
                callbacksExecutor.execute(() -> callback.accept(GSON.fromJson(message, ResponseMessage.class)));
            }
        } else if (message.get("method").getAsString().equals("exit")) {
            // Exit is not answered; closing goes through the handling executor like any other
            // message.
            handling.execute(this::close);
        } else {
            // Handling off the reading thread lets it keep reading, including answers that a
            // running handler may be waiting for.
            handling.execute(() -> handle(message));
        }
    }

    @Override
    void cleanup() {
        handler.cleanup();
        // Shutdown lets callbacks already queued finish but refuses new ones.
        callbacksExecutor.shutdown();
    }

    /**
     * Builds a response that echoes the request id and holds either the result or an error. For
     * example an unknown method "foo/bar" gets an error with code -32601 and message "Method not
     * found: foo/bar".
     */
    private void handle(JsonObject message) {
        String method = message.get("method").getAsString();
        JsonElement id = message.get("id");
        JsonObject response = new JsonObject();
        response.addProperty("jsonrpc", "2.0");
        // The id is copied as a JSON element, so a string id and a numeric id both come back as
        // they were sent.
        response.add("id", id);
        try {
            Object result = dispatch(method, message.get("params"));
            // Methods that return null give a JSON null result, which is the reply to requests
            // with no payload such as shutdown.
            response.add("result", GSON.toJsonTree(result));
        } catch (MethodNotFound e) {
            LOGGER.debug("No handler for {}", method);
            response.add("error", error(METHOD_NOT_FOUND, "Method not found: " + method));
        } catch (Exception e) {
            LOGGER.error("Cannot handle {}", method, e);
            // Falls back to the exception's toString when it has no message, so the editor never
            // gets an empty message.
            response.add("error", error(INTERNAL_ERROR, e.getMessage() != null ? e.getMessage() : e.toString()));
        }
        // Notifications carry no id and get no response; their errors are only logged.
        if (id != null) {
            try {
                writeMessage(response);
            } catch (IOException e) {
                LOGGER.error("Cannot answer {}", method, e);
            }
        }
    }

    /**
     * Deserializes params into the model class of each method and calls the matching handler
     * method; an unknown method, or one whose sub-handler is absent, throws MethodNotFound.
     */
    private Object dispatch(String method, JsonElement params) throws Exception {
        switch (method) {
            case "initialize":
                InitializeParams initializeParams = GSON.fromJson(params, InitializeParams.class);
                // The session is started before onInitialize, so the handler can already use it
                // while answering initialize.
                handler.startJardisSession(createJardisSession(initializeParams.getInitializationOptions(),
                        initializeParams.getWorkspaceFolders(), JardisSession.SessionType.lsp));
                return handler.onInitialize(initializeParams);
            case "initialized":
                handler.onInitialized(GSON.fromJson(params, InitializedParams.class));
                return null;
            case "shutdown":
                handler.onShutdown();
                return null;
            case "$/cancelRequest":
                handler.onCancelRequest(GSON.fromJson(params, CancelParams.class));
                return null;
            case "textDocument/completion":
                return textDocumentHandler().onCompletion(GSON.fromJson(params, CompletionParams.class));
            case "completionItem/resolve":
                return textDocumentHandler().onCompletionResolve(GSON.fromJson(params, CompletionItem.class));
            case "textDocument/didOpen":
                textDocumentHandler().onTextDocumentDidOpen(GSON.fromJson(params, DidOpenTextDocumentParams.class));
                return null;
            case "textDocument/didChange":
                textDocumentHandler().onTextDocumentDidChange(GSON.fromJson(params, DidChangeTextDocumentParams.class));
                return null;
            case "textDocument/didClose":
                textDocumentHandler().onTextDocumentDidClose(GSON.fromJson(params, DidCloseTextDocumentParams.class));
                return null;
            case "textDocument/didSave":
                textDocumentHandler().onTextDocumentDidSave(GSON.fromJson(params, DidSaveTextDocumentParams.class));
                return null;
            case "textDocument/codeAction":
                return textDocumentHandler().onTextDocumentCodeAction(GSON.fromJson(params, CodeActionParams.class));
            case "textDocument/documentLink":
                return textDocumentHandler().onTextDocumentDocumentLink(GSON.fromJson(params, DocumentLinkParams.class));
            case "documentLink/resolve":
                return textDocumentHandler().onDocumentLinkResolve(GSON.fromJson(params, DocumentLink.class));
            case "workspace/willCreateFiles":
                return workspaceHandler().onWillCreateFiles(GSON.fromJson(params, CreateFilesParams.class));
            case "workspace/didCreateFiles":
                workspaceHandler().onDidCreateFiles(GSON.fromJson(params, CreateFilesParams.class));
                return null;
            case "workspace/willRenameFiles":
                return workspaceHandler().onWillRenameFiles(GSON.fromJson(params, RenameFilesParams.class));
            case "workspace/didRenameFiles":
                workspaceHandler().onDidRenameFiles(GSON.fromJson(params, RenameFilesParams.class));
                return null;
            case "workspace/willDeleteFiles":
                return workspaceHandler().onWillDeleteFiles(GSON.fromJson(params, DeleteFilesParams.class));
            case "workspace/didDeleteFiles":
                workspaceHandler().onDidDeleteFiles(GSON.fromJson(params, DeleteFilesParams.class));
                return null;
            case "workspace/didChangeWatchedFiles":
                workspaceHandler().onDidChangeWatchedFiles(GSON.fromJson(params, DidChangeWatchedFilesParams.class));
                return null;
            case "workspace/executeCommand":
                return workspaceHandler().onExecuteCommand(GSON.fromJson(params, ExecuteCommandParams.class));
            case "workspace/didChangeWorkspaceFolders":
                workspaceHandler().onDidChangeWorkspaceFolders(GSON.fromJson(params, DidChangeWorkspaceFoldersParams.class));
                return null;
            case "telbetix/readFile":
                return telbetixHandler().readFile(GSON.fromJson(params, ReadFileParams.class));
            default:
                throw new MethodNotFound();
        }
    }

    /**
     * A null sub-handler becomes MethodNotFound through served, so a handler that serves no text
     * documents answers -32601 instead of failing with a null pointer.
     */
    private TextDocumentHandler textDocumentHandler() throws MethodNotFound {
        return served(handler.getTextDocumentHandler());
    }

    private WorkspaceHandler workspaceHandler() throws MethodNotFound {
        return served(handler.getWorkspaceHandler());
    }

    private TelbetixHandler telbetixHandler() throws MethodNotFound {
        return served(handler.getTelbetixHandler());
    }

    private static <T> T served(T handler) throws MethodNotFound {
        if (handler == null) {
            throw new MethodNotFound();
        }
        return handler;
    }

    /**
     * The JSON-RPC error object: a numeric code and a readable message.
     */
    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        return error;
    }

    @Override
    public void sendRequestMessage(String method, Object params, Consumer<ResponseMessage> callback) throws IOException {
        int id = nextId();
        // The callback is stored before the request is written, so an answer that arrives right
        // away still finds it.
        callbacks.put(id, callback);
        JsonObject request = new JsonObject();
        request.addProperty("jsonrpc", "2.0");
        request.addProperty("id", id);
        request.addProperty("method", method);
        request.add("params", GSON.toJsonTree(params));
        writeMessage(request);
    }

    @Override
    public void sendNotificationMessage(String method, Object params) throws IOException {
        JsonObject notification = new JsonObject();
        notification.addProperty("jsonrpc", "2.0");
        notification.addProperty("method", method);
        notification.add("params", GSON.toJsonTree(params));
        writeMessage(notification);
    }

    @Override
    public void sendWindowShowMessage(ShowMessageParams showMessageParams) throws IOException {
        sendNotificationMessage("window/showMessage", showMessageParams);
    }

    @Override
    public void sendLogMessage(LogMessageParams logMessageParams) throws IOException {
        sendNotificationMessage("window/logMessage", logMessageParams);
    }

    @Override
    public void publishDiagnosticParams(PublishDiagnosticsParams publishDiagnosticsParams) throws IOException {
        sendNotificationMessage("textDocument/publishDiagnostics", publishDiagnosticsParams);
    }

    @Override
    public void sendError(String message, Throwable throwable) {
        ShowMessageParams showMessageParams = new ShowMessageParams();
        showMessageParams.setType(MessageType.Error);
        showMessageParams.setMessage(message + ": " + throwable.getMessage());
        try {
            sendWindowShowMessage(showMessageParams);
        } catch (IOException e) {
            LOGGER.error("Cannot send the error: {}", message, e);
        }
    }

    @Override
    public int nextId() {
        return ids.incrementAndGet();
    }

    @Override
    public void putAttribute(String name, Object value) {
        // Attributes belong to this connection only.
        attributes.put(name, value);
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * A method that no handler serves
     */
    private static class MethodNotFound extends Exception {
    }
}
