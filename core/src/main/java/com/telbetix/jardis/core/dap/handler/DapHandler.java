/*
 * Defines the contract between a DAP connection and the code that serves it: one method per
 * supported request, each taking that request's arguments and returning its typed response. A
 * failure is signalled by throwing HandlingRequestError, whose message comes from the given text,
 * or from the cause's message, or from cause.toString() when that message is null. The three
 * default methods let an implementation skip source requests, decline application messages and
 * ignore cleanup.
 */
package com.telbetix.jardis.core.dap.handler;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.Message;
import com.telbetix.jardis.core.dap.model.AttachRequestArguments;
import com.telbetix.jardis.core.dap.model.AttachResponse;
import com.telbetix.jardis.core.dap.model.BreakpointLocationsArguments;
import com.telbetix.jardis.core.dap.model.BreakpointLocationsResponse;
import com.telbetix.jardis.core.dap.model.ConfigurationDoneArguments;
import com.telbetix.jardis.core.dap.model.ConfigurationDoneResponse;
import com.telbetix.jardis.core.dap.model.ContinueArguments;
import com.telbetix.jardis.core.dap.model.ContinueResponse;
import com.telbetix.jardis.core.dap.model.DisconnectArguments;
import com.telbetix.jardis.core.dap.model.DisconnectResponse;
import com.telbetix.jardis.core.dap.model.EvaluateArguments;
import com.telbetix.jardis.core.dap.model.EvaluateResponse;
import com.telbetix.jardis.core.dap.model.InitializeRequestArguments;
import com.telbetix.jardis.core.dap.model.InitializeResponse;
import com.telbetix.jardis.core.dap.model.LaunchRequestArguments;
import com.telbetix.jardis.core.dap.model.LaunchResponse;
import com.telbetix.jardis.core.dap.model.NextArguments;
import com.telbetix.jardis.core.dap.model.NextResponse;
import com.telbetix.jardis.core.dap.model.ScopesArguments;
import com.telbetix.jardis.core.dap.model.ScopesResponse;
import com.telbetix.jardis.core.dap.model.SetBreakpointsArguments;
import com.telbetix.jardis.core.dap.model.SetBreakpointsResponse;
import com.telbetix.jardis.core.dap.model.SetVariableArguments;
import com.telbetix.jardis.core.dap.model.SetVariableResponse;
import com.telbetix.jardis.core.dap.model.SourceArguments;
import com.telbetix.jardis.core.dap.model.SourceResponse;
import com.telbetix.jardis.core.dap.model.StackTraceArguments;
import com.telbetix.jardis.core.dap.model.StackTraceResponse;
import com.telbetix.jardis.core.dap.model.StepInArguments;
import com.telbetix.jardis.core.dap.model.StepInResponse;
import com.telbetix.jardis.core.dap.model.ThreadsResponse;
import com.telbetix.jardis.core.dap.model.VariablesArguments;
import com.telbetix.jardis.core.dap.model.VariablesResponse;

/**
 * Handles the DAP requests of one connection; each connection gets a new instance
 */
public interface DapHandler {

    /**
     * Receives the connection's Context, through which the handler reads the configuration, sends
     * events and shares per-connection attributes.
     */
    void init(Context context);

    /**
     * Called with the session of launch and attach, before onLaunch and onAttach
     */
    void startJardisSession(JardisSession jardisSession);

    /**
     * DapHandlersUtils.createInitializeResponse builds a ready response with the
     * configuration-done, breakpoint-locations, set-variable and evaluate-for-hovers capabilities
     * set to true, which an implementation can return here.
     */
    InitializeResponse onInitialize(InitializeRequestArguments arguments) throws HandlingRequestError;

    AttachResponse onAttach(AttachRequestArguments arguments) throws HandlingRequestError;

    LaunchResponse onLaunch(LaunchRequestArguments arguments) throws HandlingRequestError;

    BreakpointLocationsResponse onBreakpointLocations(BreakpointLocationsArguments arguments) throws HandlingRequestError;

    SetBreakpointsResponse onSetBreakpoints(SetBreakpointsArguments arguments) throws HandlingRequestError;

    ConfigurationDoneResponse onConfigurationDone(ConfigurationDoneArguments arguments) throws HandlingRequestError;

    /**
     * Takes no arguments, unlike every other request method here.
     */
    ThreadsResponse onThreads() throws HandlingRequestError;

    /**
     * StackTraceArguments declares no fields, so the frames returned cannot depend on a thread or
     * range chosen by the client.
     */
    StackTraceResponse onStacktrace(StackTraceArguments arguments) throws HandlingRequestError;

    EvaluateResponse onEvaluate(EvaluateArguments arguments) throws HandlingRequestError;

    DisconnectResponse onDisconnect(DisconnectArguments arguments) throws HandlingRequestError;

    NextResponse onNext(NextArguments arguments) throws HandlingRequestError;

    StepInResponse onStepIn(StepInArguments arguments) throws HandlingRequestError;

    ContinueResponse onContinue(ContinueArguments arguments) throws HandlingRequestError;

    /**
     * ScopesArguments.frameId is a primitive int, so an absent one reads as 0, while
     * EvaluateArguments.frameId may be null.
     */
    ScopesResponse onScopes(ScopesArguments arguments) throws HandlingRequestError;

    VariablesResponse onVariables(VariablesArguments arguments) throws HandlingRequestError;

    /**
     * The variable is named by its container's reference and its name; the reply body carries the
     * resulting value as text.
     */
    SetVariableResponse onSetVariable(SetVariableArguments arguments) throws HandlingRequestError;

    default SourceResponse onSource(SourceArguments arguments) throws HandlingRequestError {
        // Without an override, every source request fails with this message instead of returning
        // content.
        throw new HandlingRequestError("source is not supported");
    }

    /**
     * Offers a message dispatched by the application to the debuggers of the server
     *
     * @return true when this handler takes it
     */
    default boolean consume(Message message) {
        // Returning false declines the message, so a handler that does not override this method
        // takes none.
        return false;
    }

    /**
     * Called once the connection is closed
     */
    default void cleanup() {
    }
}
