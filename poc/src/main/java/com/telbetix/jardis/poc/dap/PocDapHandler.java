package com.telbetix.jardis.poc.dap;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.dap.handler.Context;
import com.telbetix.jardis.core.dap.handler.DapHandler;
import com.telbetix.jardis.core.dap.handler.DapHandlersUtils;
import com.telbetix.jardis.core.dap.handler.HandlingRequestError;
import com.telbetix.jardis.core.dap.model.AttachRequestArguments;
import com.telbetix.jardis.core.dap.model.AttachResponse;
import com.telbetix.jardis.core.dap.model.Breakpoint;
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
import com.telbetix.jardis.core.dap.model.Response;
import com.telbetix.jardis.core.dap.model.ScopesArguments;
import com.telbetix.jardis.core.dap.model.ScopesResponse;
import com.telbetix.jardis.core.dap.model.SetBreakpointsArguments;
import com.telbetix.jardis.core.dap.model.SetBreakpointsResponse;
import com.telbetix.jardis.core.dap.model.SetVariableArguments;
import com.telbetix.jardis.core.dap.model.SetVariableResponse;
import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.jardis.core.dap.model.StackFrame;
import com.telbetix.jardis.core.dap.model.StackTraceArguments;
import com.telbetix.jardis.core.dap.model.StackTraceResponse;
import com.telbetix.jardis.core.dap.model.StepInArguments;
import com.telbetix.jardis.core.dap.model.StepInResponse;
import com.telbetix.jardis.core.dap.model.StoppedEvent;
import com.telbetix.jardis.core.dap.model.StoppedEventBody;
import com.telbetix.jardis.core.dap.model.TerminatedEvent;
import com.telbetix.jardis.core.dap.model.ThreadsResponse;
import com.telbetix.jardis.core.dap.model.VariablesArguments;
import com.telbetix.jardis.core.dap.model.VariablesResponse;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Toy debug adapter that runs a Debuggee on one background thread and pauses it at statements.
 */
public class PocDapHandler implements DapHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(PocDapHandler.class);
    /**
     * new String() gives a distinct object, unlike a literal, which is interned and could be
     * shared as a lock elsewhere.
     */
    private final String debuggeThreadLocker = new String();
    private Debuggee debuggee;
    private Context context;
    /**
     * Copy-on-write list because the program thread reads it while request handling replaces it.
     */
    private final List<Integer> breakpoints = new CopyOnWriteArrayList<>();
    private File program;
    private long threadId;
    private String threadName;
    private int currentLine;
    /**
     * Single thread, so statements run one at a time. Daemon, so a paused program does not keep
     * the JVM alive.
     */
    private final Executor programExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r) {
            final Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            // The thread id and name are only set when the first task is executed. Until launch,
            // onThreads reports id 0 and a null name.
            threadId = t.getId();
            threadName = "PocDebugAdapterHandler-" + threadId;
            return t;
        }
    });

    @Override
    public void init(Context context) {
        this.context = context;
    }

    @Override
    public void startJardisSession(JardisSession jardisSession) {

    }

    @Override
    public InitializeResponse onInitialize(InitializeRequestArguments arguments) {
        return DapHandlersUtils.createInitializeResponse(arguments, context);
    }

    @Override
    public AttachResponse onAttach(AttachRequestArguments arguments) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public LaunchResponse onLaunch(LaunchRequestArguments arguments) throws HandlingRequestError {

        final String src = arguments.getProgram();

        try {

            // Program is kept for onStacktrace, which needs launch to have happened first.
            debuggee = new Debuggee(program = new File(src), context);

            debuggee.onStatement(line -> {
                try {
                    currentLine = line;
                    // onContinue sets this attribute and this class never removes it, so after the
                    // first continue only breakpoints pause.
                    boolean reqContinue = context.getRequestAttributes().get("continue") != null;
                    LOGGER.info("Executing line: {}, continue: {}, breakpoints: {}", line, reqContinue, breakpoints.toString());
                    synchronized (debuggeThreadLocker) {
                        // While stepping, every statement pauses. After continue, only statements
                        // on breakpoint lines pause.
                        if (!reqContinue || (reqContinue && breakpoints.contains(currentLine))) {
                            StoppedEvent stoppedEvent = new StoppedEvent();
                            stoppedEvent.getBody().setThreadId(threadId);
                            if (currentLine == 1) {
                                stoppedEvent.getBody().setReason(StoppedEventBody.Reason.entry);
                            } else {
                                stoppedEvent.getBody().setReason(StoppedEventBody.Reason.step);
                            }
                            try {
                                LOGGER.info("Send event: {}", stoppedEvent);
                                context.sendEvent(stoppedEvent);
                            } catch (IOException ex) {
                                // This exception leaves run, so onEnd is skipped and no
                                // TerminatedEvent is sent.
                                throw new RuntimeException(ex);
                            }
                            // With noDebug the stopped event is still sent, but the program does
                            // not wait.
                            if (!arguments.isNoDebug()) {
                                // wait releases the lock until a step, continue or disconnect
                                // calls notify.
                                debuggeThreadLocker.wait();
                            }
                        }
                    }
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            });

            debuggee.onEnd(() -> {
                try {
                    context.sendEvent(new TerminatedEvent());
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            });

            LaunchResponse launchResponse = new LaunchResponse();
            // Runs asynchronously, so the launch response goes back while the program pauses at
            // its first statement.
            programExecutor.execute(debuggee);

            return launchResponse;
        } catch (IOException ex) {
            throw new HandlingRequestError(ex);
        }
    }

    @Override
    public BreakpointLocationsResponse onBreakpointLocations(BreakpointLocationsArguments arguments) throws HandlingRequestError {
        throw new HandlingRequestError(new UnsupportedOperationException("Not supported yet."));
    }

    @Override
    public SetBreakpointsResponse onSetBreakpoints(SetBreakpointsArguments arguments) {
        // Each request replaces the whole set. debuggee must already exist, so this requires a
        // prior launch.
        breakpoints.clear();
        SetBreakpointsResponse response = new SetBreakpointsResponse();
        arguments.getBreakpoints().stream().map(sourceBreakpoint -> {
            Breakpoint breakpoint = new Breakpoint();
            // Only lines holding a stored statement can be hit, so blank or out-of-range lines
            // stay unverified.
            breakpoint.setVerified(debuggee.getStatements().containsKey(sourceBreakpoint.getLine()));
            if (breakpoint.isVerified()) {
                breakpoints.add(sourceBreakpoint.getLine());
            }
            breakpoint.setLine(sourceBreakpoint.getLine());
            return breakpoint;
        }).forEachOrdered(breakpoint -> {
            response.getBody().addBreakpoint(breakpoint);
        });
        return response;
    }

    @Override
    public ConfigurationDoneResponse onConfigurationDone(ConfigurationDoneArguments arguments) {
        return new ConfigurationDoneResponse();
    }

    @Override
    public ThreadsResponse onThreads() {
        ThreadsResponse response = new ThreadsResponse();
        com.telbetix.jardis.core.dap.model.Thread t = new com.telbetix.jardis.core.dap.model.Thread();
        t.setId(threadId);
        t.setName(threadName);
        response.getBody().addThread(t);
        return response;
    }

    @Override
    public StackTraceResponse onStacktrace(StackTraceArguments arguments) {
        StackTraceResponse stackTraceResponse = new StackTraceResponse();
        StackFrame stackFrame = new StackFrame();
        stackFrame.setName(program.getName());
        // There is always exactly one frame, with id 1, at the line last reported by onStatement.
        stackFrame.setId(1);
        stackFrame.setLine(currentLine);
        Source source = new Source();
        stackFrame.setSource(source);
        source.setName(program.getName());
        source.setPath(program.getPath());
        stackTraceResponse.getBody().getStackFrames().add(stackFrame);
        return stackTraceResponse;
    }

    @Override
    public EvaluateResponse onEvaluate(EvaluateArguments arguments) {
        return new EvaluateResponse();
    }

    @Override
    public DisconnectResponse onDisconnect(DisconnectArguments arguments) {
        breakpoints.clear();
        if (debuggee != null) {
            debuggee.stop();
        }
        // Wakes a paused program so it reaches the stopped check and ends before its next
        // statement.
        synchronized (debuggeThreadLocker) {
            debuggeThreadLocker.notify();
        }
        return new DisconnectResponse();
    }

    @Override
    public NextResponse onNext(NextArguments arguments) throws HandlingRequestError {
        NextResponse response = new NextResponse();
        handleStep(response);
        return response;
    }

    @Override
    public StepInResponse onStepIn(StepInArguments arguments) throws HandlingRequestError {
        StepInResponse response = new StepInResponse();
        handleStep(response);
        return response;
    }
    
    @Override
    public ContinueResponse onContinue(ContinueArguments arguments) {
        
        // The flag is set before notify, so the woken thread sees it at its next statement.
        context.getRequestAttributes().put("continue", true);
        
        synchronized (debuggeThreadLocker) {
            debuggeThreadLocker.notify();
        }
        return new ContinueResponse();
    }

    @Override
    public ScopesResponse onScopes(ScopesArguments arguments) {
        return new ScopesResponse();
    }

    @Override
    public VariablesResponse onVariables(VariablesArguments arguments) {
        return new VariablesResponse();
    }

    @Override
    public SetVariableResponse onSetVariable(SetVariableArguments arguments) {
        return new SetVariableResponse();
    }

    /**
     * The response is left unchanged. Waking the thread runs one statement, and it pauses again at
     * the next one unless continue was set earlier.
     */
    private void handleStep(Response response) {
        
        synchronized (debuggeThreadLocker) {
            debuggeThreadLocker.notify();
        }
    }

}
