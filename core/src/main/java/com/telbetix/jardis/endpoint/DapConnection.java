/*
 * Serves the Debug Adapter Protocol on one socket. Each incoming request is queued on the
 * connection's single handling thread, its command is dispatched to the DapHandler, and a response
 * echoing the request's seq and command is written back. For launch and attach, a JardisSession is
 * first built from the request arguments and started on the handler, and only then does the
 * handler's launch or attach callback run. Responses and events draw on one counter for their seq,
 * so outgoing messages are numbered 1, 2, 3 in the order they are written. The handler receives
 * this connection as its Context, through which it sends events and keeps attributes for the life
 * of the connection.
 */
package com.telbetix.jardis.endpoint;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.dap.handler.Context;
import com.telbetix.jardis.core.dap.handler.DapHandler;
import com.telbetix.jardis.core.dap.handler.HandlingRequestError;
import com.telbetix.jardis.core.dap.model.AttachRequestArguments;
import com.telbetix.jardis.core.dap.model.BreakpointLocationsArguments;
import com.telbetix.jardis.core.dap.model.ConfigurationDoneArguments;
import com.telbetix.jardis.core.dap.model.ContinueArguments;
import com.telbetix.jardis.core.dap.model.DisconnectArguments;
import com.telbetix.jardis.core.dap.model.EvaluateArguments;
import com.telbetix.jardis.core.dap.model.Event;
import com.telbetix.jardis.core.dap.model.InitializeRequestArguments;
import com.telbetix.jardis.core.dap.model.LaunchRequestArguments;
import com.telbetix.jardis.core.dap.model.NextArguments;
import com.telbetix.jardis.core.dap.model.Response;
import com.telbetix.jardis.core.dap.model.ScopesArguments;
import com.telbetix.jardis.core.dap.model.SetBreakpointsArguments;
import com.telbetix.jardis.core.dap.model.SetVariableArguments;
import com.telbetix.jardis.core.dap.model.SourceArguments;
import com.telbetix.jardis.core.dap.model.StackTraceArguments;
import com.telbetix.jardis.core.dap.model.StepInArguments;
import com.telbetix.jardis.core.dap.model.VariablesArguments;
import com.telbetix.jardis.core.lsp.model.WorkspaceFolder;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection carrying DAP
 */
class DapConnection extends JardisConnection implements Context {

    private static final Logger LOGGER = LoggerFactory.getLogger(DapConnection.class);

    private final DapHandler handler;
    /**
     * A single map for the whole connection, never cleared between requests. ConcurrentHashMap
     * rejects null keys and null values.
     */
    private final Map<String, Object> requestAttributes = new ConcurrentHashMap<>();
    /**
     * Shared by send and sendEvent, which are both synchronized on this connection, so seq numbers
     * leave in increasing order.
     */
    private final AtomicInteger seq = new AtomicInteger();

    DapConnection(JardisServer server, Socket socket, DapHandler handler) throws IOException {
        super(server, socket);
        this.handler = handler;
        // init runs in the constructor, before run can read anything, so the handler has its
        // Context before the first request arrives.
        handler.init(this);
    }

    DapHandler getHandler() {
        return handler;
    }

    @Override
    void onMessage(JsonObject message) {
        // The reader thread only queues work. The single handling thread answers requests one at a
        // time in arrival order, so setBreakpoints is answered before a configurationDone that
        // follows it.
        handling.execute(() -> handle(message));
    }

    @Override
    void cleanup() {
        // This runs on the handling thread, queued by JardisConnection.close behind any requests
        // queued before it.
        handler.cleanup();
    }

    private void handle(JsonObject request) {
        String command = request.get("command").getAsString();
        Response<?> response;
        try {
            response = dispatch(command, request.get("arguments"));
            // A handler may return null, and an empty Response then answers the request.
            if (response == null) {
                response = new Response<>();
            }
        } catch (Exception e) {
            LOGGER.error("Cannot handle {}", command, e);
            response = new Response<>();
            response.setSuccess(false);
            // Falls back to toString when the exception has no message. A bare
            // NullPointerException, for example, still shows its class name.
            response.setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // seq and command are set after the try, so the success path and the failure path both
        // echo the request.
        response.setRequestSeq(request.get("seq").getAsInt());
        response.setCommand(command);
        try {
            send(response);
            // The initialized event is sent after the initialize response has been written, and
            // only when that response reports success.
            if (command.equals("initialize") && response.isSuccess()) {
                sendEvent(new Event<>("initialized"));
            }
        } catch (IOException e) {
            // A write failure is logged and the reply is dropped, with no retry.
            LOGGER.error("Cannot answer {}", command, e);
        }
    }

    /**
     * Maps each DAP command to its handler callback, parsing the arguments into that callback's
     * model type. Absent arguments give null, because Gson returns null for a null JsonElement.
     */
    private Response<?> dispatch(String command, JsonElement arguments) throws Exception {
        switch (command) {
            case "initialize":
                return handler.onInitialize(GSON.fromJson(arguments, InitializeRequestArguments.class));
            case "launch":
                // The session is built from the same arguments and started before onLaunch runs.
                handler.startJardisSession(createJardisSession(arguments, JardisSession.SessionType.dapRun));
                return handler.onLaunch(GSON.fromJson(arguments, LaunchRequestArguments.class));
            case "attach":
                handler.startJardisSession(createJardisSession(arguments, JardisSession.SessionType.dapAttach));
                return handler.onAttach(GSON.fromJson(arguments, AttachRequestArguments.class));
            case "setBreakpoints":
                return handler.onSetBreakpoints(GSON.fromJson(arguments, SetBreakpointsArguments.class));
            case "breakpointLocations":
                return handler.onBreakpointLocations(GSON.fromJson(arguments, BreakpointLocationsArguments.class));
            case "configurationDone":
                return handler.onConfigurationDone(GSON.fromJson(arguments, ConfigurationDoneArguments.class));
            case "threads":
                return handler.onThreads();
            case "stackTrace":
                return handler.onStacktrace(GSON.fromJson(arguments, StackTraceArguments.class));
            case "scopes":
                return handler.onScopes(GSON.fromJson(arguments, ScopesArguments.class));
            case "variables":
                return handler.onVariables(GSON.fromJson(arguments, VariablesArguments.class));
            case "setVariable":
                return handler.onSetVariable(GSON.fromJson(arguments, SetVariableArguments.class));
            case "evaluate":
                return handler.onEvaluate(GSON.fromJson(arguments, EvaluateArguments.class));
            case "source":
                return handler.onSource(GSON.fromJson(arguments, SourceArguments.class));
            case "next":
                return handler.onNext(GSON.fromJson(arguments, NextArguments.class));
            case "stepIn":
                return handler.onStepIn(GSON.fromJson(arguments, StepInArguments.class));
            case "continue":
                return handler.onContinue(GSON.fromJson(arguments, ContinueArguments.class));
            case "disconnect":
                return handler.onDisconnect(GSON.fromJson(arguments, DisconnectArguments.class));
            default:
                // handle catches this and turns it into a failed response carrying this message.
                throw new HandlingRequestError("Unsupported command: " + command);
        }
    }

    /**
     * The session of launch and attach: the keys of the LSP initializationOptions, with workspaceFolders
     * as workspace folder URIs separated by commas
     */
    private static JardisSession createJardisSession(JsonElement arguments, JardisSession.SessionType sessionType) {
        // Arguments are read as a generic map, so JSON numbers become Doubles and nested objects
        // become maps. Missing arguments give null options.
        Map<String, Object> options = GSON.fromJson(arguments, new TypeToken<Map<String, Object>>() { }.getType());
        List<WorkspaceFolder> folders = null;
        // Only a string value is split. A JSON array or any other type leaves folders null, and no
        // workspace folders are set on the session.
        if (options != null && options.get("workspaceFolders") instanceof String) {
            // Two URIs ending in /x and /y, separated by ", ", give two folders named x and y, and
            // a trailing comma adds nothing. A URI without a scheme, or one with no file system
            // provider, makes Paths.get throw, and handle turns that into a failed response.
            folders = Arrays.stream(((String) options.get("workspaceFolders")).split(","))
                    .map(String::trim)
                    .filter(uri -> !uri.isEmpty())
                    .map(uri -> new WorkspaceFolder(uri, String.valueOf(Paths.get(URI.create(uri)).getFileName())))
                    .collect(Collectors.toList());
        }
        return createJardisSession(options, folders, sessionType);
    }

    /**
     * Taking the seq and writing happen under one lock, so a response numbered 3 never leaves
     * before one numbered 2.
     */
    private synchronized void send(Response<?> response) throws IOException {
        response.setSeq(seq.incrementAndGet());
        writeMessage(GSON.toJsonTree(response));
    }

    @Override
    public synchronized void sendEvent(Event<?> event) throws IOException {
        // Shares the lock and the counter with send, so events and responses form one numbered
        // sequence, such as response 1, event 2, response 3.
        event.setSeq(seq.incrementAndGet());
        writeMessage(GSON.toJsonTree(event));
    }

    @Override
    public Map<String, Object> getRequestAttributes() {
        // Returns the live map, not a copy, so changes the handler makes persist for later
        // requests.
        return requestAttributes;
    }
}
