/*
 * Adapts Debug Adapter Protocol requests to programs run by a Jariko debuggee, so a client can
 * launch or attach, set breakpoints, step, and read or change variables. The debuggee runs on one
 * daemon executor thread, and the request methods run on their caller's thread. The two meet on
 * two monitors: debuggeThreadLocker parks the debuggee at each stop until a step, continue or
 * cleanup notifies it, and debugAttachedState parks a consuming thread until the debuggee ends or
 * cleanup runs. The step mode travels through the context's request attributes, and breakpoints
 * travel through a map keyed by source type and name, which the statement callback reads. For a
 * launch, onLaunch builds the debuggee and onConfigurationDone starts it; for an attach, onAttach
 * records the job, then consume starts each matching program and waits for it.
 */
package com.telbetix.jardis.jariko.dap.handler;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.Message;
import com.telbetix.jardis.core.dap.handler.Context;
import com.telbetix.jardis.core.dap.handler.DapHandler;
import com.telbetix.jardis.core.dap.handler.DapHandlersUtils;
import com.telbetix.jardis.core.dap.model.AttachRequestArguments;
import com.telbetix.jardis.core.dap.model.AttachResponse;
import com.telbetix.jardis.core.dap.model.Breakpoint;
import com.telbetix.jardis.core.dap.model.BreakpointLocation;
import com.telbetix.jardis.core.dap.model.BreakpointLocationsArguments;
import com.telbetix.jardis.core.dap.model.BreakpointLocationsResponse;
import com.telbetix.jardis.core.dap.model.Category;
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
import com.telbetix.jardis.core.dap.model.OutputEvent;
import com.telbetix.jardis.core.dap.model.Scope;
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
import com.telbetix.jardis.core.dap.model.StoppedEvent;
import com.telbetix.jardis.core.dap.model.StoppedEventBody;
import com.telbetix.jardis.core.dap.model.TerminatedEvent;
import com.telbetix.jardis.core.dap.model.ThreadsResponse;
import com.telbetix.jardis.core.dap.model.Variable;
import com.telbetix.jardis.core.dap.model.VariablesArguments;
import com.telbetix.jardis.core.dap.model.VariablesResponse;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.commons.ResourceProgramFinderClassloaderFactory;
import com.telbetix.jardis.jariko.dap.model.AttachableProgram;
import com.telbetix.jardis.jariko.dap.model.DebuggingFunction;
import com.telbetix.jardis.jariko.dap.model.DebuggingProgram;
import com.telbetix.jardis.jariko.dap.model.DebuggingSource;
import com.telbetix.jardis.jariko.dap.model.JarikoVariable;
import com.telbetix.rpgparser.interpreter.AbstractDataStructureType;
import com.telbetix.rpgparser.parsing.facade.SourceReference;
import com.telbetix.rpgparser.parsing.facade.SourceReferenceType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarikoDapHandler implements DapHandler {
    /**
     * Set by init and used to send events and share request attributes, so init must come before
     * any request method.
     */
    private Context context;
    /**
     * Replaced on each launch or consumed program. Stack, scope, evaluate and variable requests
     * read it directly, so they rely on a launch or consume having happened first.
     */
    private JarikoDebuggee debuggee;
    /**
     * The source the statement callback last reported a line for, written on the debuggee thread.
     * Indicator evaluation reads it, and cleanup treats null as "no statement reached yet".
     */
    private DebuggingSource debuggingSource;
    /**
     * Maps a source's type and name to its verified breakpoint references. onSetBreakpoints writes
     * entries and the statement callback reads them from the debuggee thread, hence a concurrent
     * map.
     */
    private final Map<SourceBreakpointKey, List<SourceReference>> breakpoints = new ConcurrentHashMap<>();
    /**
     * Returned for keys with no breakpoints, so the callback's lookup never yields null.
     */
    private static final List<SourceReference> EMPTY_BREAKPOINTS = Collections.emptyList();
    private static final Logger LOGGER = LoggerFactory.getLogger(JarikoDapHandler.class);
    /**
     * Monitor the debuggee thread waits on at a stop; step, continue and cleanup notify it.
     */
    private final Object debuggeThreadLocker = new Object();
    /**
     * Both are filled in by the thread factory when the executor creates its worker, so they stay
     * 0 and null until the first execute call. Threads responses and stopped events report these
     * values.
     */
    private long threadId;
    private String threadName;

    /**
     * A single daemon worker runs the debuggee, so it does not keep the JVM alive, and programs
     * handed to this executor run one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(@NotNull Runnable r) {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            threadId = t.getId();
            threadName = "JarikoDapHandler-" + threadId;
            return t;
        }
    });
    private JardisSession jardisSession;

    /**
     * Key in the context's request attributes under which the current step mode is stored; the
     * statement callback reads it on each line.
     */
    private static final String DEBUG_ACTION_ATTRIBUTE = "debugAction";

    /**
     * onContinue stops only at breakpoints, onNext stops on every statement with reason step, and
     * onStepIn stops on every statement with reason entry.
     */
    private enum DebugAction {
        onNext,
        onStepIn,
        onContinue
    }

    /**
     * Holds the attach state, job id and name. The holder object itself is the monitor that
     * consume waits on and that onEnd and cleanup notify.
     */
    private final AtomicReference<DebugAttachedState> debugAttachedState = new AtomicReference<>(new DebugAttachedState());
    /**
     * Built by onAttach or onLaunch; the breakpoint handlers use it, so they rely on one of those
     * having run.
     */
    private DebuggingSourcesMgr debuggingSourcesMgr;
    /**
     * Set only when a launch produces a debuggee that is not in error; cleanup shuts the executor
     * down only in that case.
     */
    private final AtomicBoolean launched = new AtomicBoolean(false);

    @Override
    public void init(Context context) {
        LOGGER.debug("Initializing context: {}", context);
        this.context = context;
    }

    /**
     * The language config's session-start callback runs before the session is validated and
     * stored. consume, onAttach and onLaunch all read the stored session.
     */
    public void startJardisSession(JardisSession jardisSession) {
        LOGGER.debug("startJardisSession: {}", jardisSession);
        JarikoUtils.getJarikoLanguageConfig(context).getJardisCallbackHandlers().getOnStartDapSession().apply(jardisSession);
        JarikoUtils.validateJardisSession(context, jardisSession);
        this.jardisSession = jardisSession;
    }

    public InitializeResponse onInitialize(InitializeRequestArguments arguments) {
        LOGGER.debug("onInitialize: {}", arguments);
        // Capabilities are built by the shared helper from the client's arguments and this
        // handler's context.
        return DapHandlersUtils.createInitializeResponse(arguments, context);
    }

    public boolean consume(Message message) {
        LOGGER.debug("consume: {}", message);
        // Any message other than an attachable program is refused with false.
        if (!(message instanceof AttachableProgram)) {
            return false;
        }
        AttachableProgram attachableProgram = (AttachableProgram) message;
        // The program's context is built from the current session, and its job id decides whether
        // this handler may take the program.
        JarikoDebugeeContext jarikoDebugeeContext = attachableProgram.getContextSupplier().apply(jardisSession);
        LOGGER.debug("verifying if message can be consumed - user jobId: {}, context jobId: {}", debugAttachedState.get().getJobId(), jarikoDebugeeContext.getJobId());
        // Once a job id was recorded at attach, only programs from that same job are taken.
        // Example: attached to job A, a program from job B returns false.
        if (!debugAttachedState.get().getJobId().isEmpty() && !debugAttachedState.get().getJobId().equals(jarikoDebugeeContext.getJobId())) {
            LOGGER.debug("message {} cannot be consumed", message);
            return false;
        }
        LOGGER.debug("message {} can be consumed", message);
        // A detached handler refuses every program. Any other state, including the initial one,
        // moves to debugging and runs the program here.
        switch (debugAttachedState.get().getAttachedState()) {
            case detached:
                return false;
            default:
                debugAttachedState.get().setAttachedState(AttachedState.debugging);
                synchronized (debugAttachedState) {
                    // A new debuggee replaces any earlier one. The statement callback is
                    // installed, with stops enabled, before the debuggee reaches the executor, so
                    // the first statement already sees breakpoints and the step mode.
                    debuggee = new JarikoDebuggee(attachableProgram.getName(), context, jardisSession, jarikoDebugeeContext, onEnd());
                    try {
                        controlFlowProgram(false);
                        executor.execute(debuggee);
                        // blocks until the debuggee ends or the handler is cleaned up
                        debugAttachedState.wait();
                    } catch (InterruptedException e) {
                        // On interruption the error is logged and the method still reports the
                        // message as consumed.
                        LOGGER.error(e.getMessage(), e);
                    }
                }
                return true;
        }
    }

    public AttachResponse onAttach(AttachRequestArguments arguments) {
        LOGGER.debug("onAttach: {}", arguments);
        // Records the target job and name, which consume then uses to filter programs. The sources
        // manager is built here so breakpoints can be set before any program arrives.
        debugAttachedState.get().setAttachedState(AttachedState.attached);
        debugAttachedState.get().setJobId(arguments.getJobId());
        debugAttachedState.get().setName(arguments.getName());
        debuggingSourcesMgr = JarikoUtils.createDebuggingSrcMgr(context, jardisSession);
        return new AttachResponse();
    }

    public LaunchResponse onLaunch(LaunchRequestArguments arguments) {
        LOGGER.debug("onLaunch: {}", arguments);
        // Copies are refused: an stderr output event goes to the client and an empty launch
        // response is still returned.
        if (!JarikoUtils.isCopy(arguments.getProgram())) {
            debuggingSourcesMgr = JarikoUtils.createDebuggingSrcMgr(context, jardisSession);
            JarikoDebugeeContext jarikoDebuggeeContext = JarikoUtils.getJarikoLanguageConfig(context).createLaunchedProgramContext(jardisSession);
            // The name extracted from the launch path names both the debuggee and its debugging
            // source.
            String programName = getProgramName(arguments.getProgram());
            debuggee = new JarikoDebuggee(programName, context, jardisSession, jarikoDebuggeeContext, onEnd());
            // A debuggee in error gets no control flow and launched stays false. Later breakpoint
            // requests then return empty responses, and cleanup skips the executor shutdown.
            if (!debuggee.isInError()) {
                // the breakpoints of its copies are checked against the launched program
                debuggingSourcesMgr.getDebuggingSource(programName);
                launched.set(true);
                // With noDebug set, stopped events are still sent but the debuggee never waits, so
                // the run goes straight through.
                controlFlowProgram(arguments.isNoDebug());
            }
        } else {
            OutputEvent outputEvent = new OutputEvent();
            OutputEvent.Body body = new OutputEvent.Body();
            body.setCategory(Category.stderr);
            body.setOutput("A copy cannot be run");
            outputEvent.setBody(body);
            try {
                context.sendEvent(outputEvent);
            } catch (IOException e) {
                LOGGER.error("Cannot send event", e);
            }
        }
        return new LaunchResponse();
    }

    public BreakpointLocationsResponse onBreakpointLocations(BreakpointLocationsArguments arguments) {
        LOGGER.debug("onBreakpointLocations: {}", arguments);
        BreakpointLocationsResponse response = new BreakpointLocationsResponse();
        // For a failed debuggee an empty response is returned without touching the sources
        // manager.
        if (debuggee != null && debuggee.isInError()) {
            return new BreakpointLocationsResponse();
        }
        // Only breakpoints already verified and stored on the source are reported, as relative
        // lines, in the list's order.
        DebuggingSource mDebuggingSource = debuggingSourcesMgr.getDebuggingSource(arguments.getSource());
        mDebuggingSource.getBreakpoints()
                .stream().map(sourceReference -> {
                    BreakpointLocation breakpointLocation = new BreakpointLocation();
                    breakpointLocation.setLine(sourceReference.getRelativeLine());
                    return breakpointLocation;
                }).forEachOrdered(breakpointLocation -> response.getBody().addBreakpoint(breakpointLocation));
        return response;
    }

    public SetBreakpointsResponse onSetBreakpoints(SetBreakpointsArguments arguments) {
        LOGGER.debug("onSetBreakpoints: {}", arguments);
        SetBreakpointsResponse response = new SetBreakpointsResponse();
        if (debuggee != null && debuggee.isInError()) {
            return new SetBreakpointsResponse();
        }
        // A null breakpoint list leaves the source's stored breakpoints and map entry as they
        // were, while an empty list clears them.
        if (arguments.getBreakpoints() != null) {
            DebuggingSource mDebuggingSource = debuggingSourcesMgr.getDebuggingSource(arguments.getSource());
            // The stored list is emptied first because each set request replaces every breakpoint
            // of that source.
            mDebuggingSource.getBreakpoints().clear();
            // Copies and programs get separate keys even under the same name, matching the type
            // the statement callback takes from each executed line.
            SourceReferenceType type = JarikoUtils.isCopy(arguments.getSource().getPath()) ? SourceReferenceType.Copy : SourceReferenceType.Program;
            // The key uses the source's own name rather than the client's path. The map value is
            // the list the source returns, which is filled with verified references below.
            breakpoints.put(new SourceBreakpointKey(type, mDebuggingSource.getName()), mDebuggingSource.getBreakpoints());
            arguments.getBreakpoints()
                    .stream().map(sourceBreakpoint -> {
                        Breakpoint breakpoint = new Breakpoint();
                        SourceReference sourceReference = new SourceReference(
                                type,
                                mDebuggingSource.getName(),
                                sourceBreakpoint.getLine());

                        breakpoint.setVerified(mDebuggingSource.canBreak(sourceReference));
                        if (breakpoint.isVerified()) {
                            mDebuggingSource.getBreakpoints().add(sourceReference);
                        }
                        breakpoint.setSource(arguments.getSource());
                        breakpoint.setLine(sourceBreakpoint.getLine());
                        return breakpoint;
                    }).forEachOrdered(breakpoint ->  response.getBody().addBreakpoint(breakpoint));
        }
        return response;
    }

    public ConfigurationDoneResponse onConfigurationDone(ConfigurationDoneArguments arguments) {
        LOGGER.debug("onConfigurationDone: {}", arguments);
        // Only dapRun sessions start the launched debuggee here, after the client has finished
        // sending breakpoints.
        if (jardisSession.getSessionType() == JardisSession.SessionType.dapRun) {
            executor.execute(debuggee);
        }
        return new ConfigurationDoneResponse();
    }

    public ThreadsResponse onThreads() {
        LOGGER.debug("onThreads");
        ThreadsResponse response = new ThreadsResponse();
        // A single thread is reported: the executor's worker, with the id and name captured by the
        // thread factory.
        com.telbetix.jardis.core.dap.model.Thread t = new com.telbetix.jardis.core.dap.model.Thread();
        t.setId(threadId);
        t.setName(threadName);
        response.getBody().addThread(t);
        return response;
    }

    public StackTraceResponse onStacktrace(StackTraceArguments arguments) {
        LOGGER.debug("onStacktrace: {}", arguments);
        StackTraceResponse stackTraceResponse = new StackTraceResponse();
        // Frames come straight from the debuggee, so this needs one from a launch or consume.
        stackTraceResponse.getBody().getStackFrames().addAll(debuggee.getStackFrames());
        return stackTraceResponse;
    }

    public EvaluateResponse onEvaluate(EvaluateArguments arguments) {
        LOGGER.debug("onEvaluate: {}", arguments);
        // The frame id selects a debugging source, which tells whether the frame is a program or a
        // function.
        DebuggingSource debuggingSource = debuggee.getDebuggingSource(arguments.getFrameId());
        String expression = arguments.getExpression();
        // The command get src, in any letter case, returns the whole source text of a program
        // frame; for any other frame kind the method returns null.
        if (expression.equalsIgnoreCase("get src")) {
            if (debuggingSource instanceof DebuggingProgram) {
                EvaluateResponse response = new EvaluateResponse();
                DebuggingProgram debuggingProgram = (DebuggingProgram) debuggingSource;
                response.getBody().setResult(debuggingProgram.getCompilationUnit().getSource());
                return response;
            } else {
                return null;
            }
        } else if (expression.toUpperCase().startsWith("*IN") || expression.toUpperCase().matches("IN\\(?\\d+\\)?")) {
            return getResponseForIndicator(expression);
        } else {
            // Dotted expressions walk one level per segment; for example DS.FLD finds DS in the
            // frame, then FLD among DS's children. An expression made only of dots splits to an
            // empty array and is then looked up whole.
            String[] chunkedExpression = expression.split("\\.");
            if (chunkedExpression.length == 0) {
                chunkedExpression = new String[] {expression};
            }

            AtomicReference<Variable> variable = findVariable(arguments.getFrameId(), chunkedExpression);
            // In a function frame, a name not found locally is retried in the owning program's
            // frame, so program variables are visible from functions.
            if (variable.get().getValue() == null && debuggingSource instanceof DebuggingFunction) {
                variable = findVariable(((DebuggingFunction) debuggingSource).getProgram().getStackFrameId(), chunkedExpression);
            }

            EvaluateResponse response = new EvaluateResponse();
            // When nothing is found, the response carries no result instead of an error.
            if (variable.get().getValue() != null) {
                response.getBody().setResult(variable.get().getValue());
                response.getBody().setVariablesReference(variable.get().getVariablesReference());
            }
            return response;
        }
    }

    @NotNull
    private AtomicReference<Variable> findVariable(Integer frameId, String[] chunkedExpression) {
        // Starts from an empty Variable, so a name that is not found gives a Variable with a null
        // value rather than null itself.
        AtomicReference<Variable> variable = new AtomicReference<>(new Variable());
        // Frame ids double as variables references, matching onScopes, which uses a source's stack
        // frame id as its scope reference.
        AtomicInteger parentReference = new AtomicInteger(frameId);
        // Each segment is searched among the children of the previous segment's match, starting
        // from the frame.
        Arrays.stream(chunkedExpression).forEach(chunk -> {
            variable.set(findRecursiveVariable(debuggee, chunk, parentReference.get()));
            parentReference.set(variable.get().getVariablesReference());
        });

        // A single name that is not a direct variable of the frame is also tried as a field of the
        // frame's unqualified data structures.
        if (variable.get().getValue() == null && chunkedExpression.length == 1) {
            variable.set(findVariableFromUnqualifiedDs(frameId, chunkedExpression[0]));
        }
        return variable;
    }

    private Variable findRecursiveVariable(JarikoDebuggee debuggee, String variableName, int parentReference) {
        AtomicReference<Variable> variableResult = new AtomicReference<>(new Variable());
        // The variables under the given reference; a null list is tolerated below and gives an
        // empty result.
        List<? extends Variable> variables = debuggee.getVariables(parentReference);

        String variableBase = variableName;
        String variableAccess = null;
        // A trailing parenthesised part is split off as an access, at the first opening
        // parenthesis: ARR(3) gives base ARR and access (3). A bare (3) is kept whole, so at the
        // next level it is matched as a child name.
        if (variableBase.endsWith(")") && !variableBase.matches("^\\(\\d+\\)$")) {
            variableBase = variableName.substring(0, variableName.indexOf("("));
            variableAccess = variableName.substring(variableName.indexOf("("));
        }

        String finalVariableBase = variableBase;
        String finalVariableAccess = variableAccess;
        if (variables != null) {
            // Names match regardless of case, and only the first match is used.
            variables.stream()
                    .filter(variable -> variable.getName().equalsIgnoreCase(finalVariableBase))
                    .findFirst()
                    .ifPresent(variable -> {
                        // For a variable with named children, an access is resolved by recursing
                        // into those children. Without an access, the aggregate itself is returned
                        // along with its reference for further expansion.
                        if (variable.getNamedVariables() > 0) {
                            if (finalVariableAccess == null) {
                                variableResult.get().setName(variableName);
                                variableResult.get().setValue(variable.getValue());
                                variableResult.get().setVariablesReference(variable.getVariablesReference());
                            } else {
                                variableResult.set(
                                        findRecursiveVariable(
                                                debuggee,
                                                finalVariableAccess,
                                            variable.getVariablesReference()));
                            }
                        } else {
                            // A variable with no named children is returned as is and any access
                            // is ignored, so ARR(3) on a plain field yields the field's value.
                            variableResult.get().setName(variableName);
                            variableResult.get().setValue(variable.getValue());
                            variableResult.get().setVariablesReference(variable.getVariablesReference());
                        }
                    });
        }
        return variableResult.get();
    }

    private Variable findVariableFromUnqualifiedDs(Integer frameId, String name) {
        // Uses the same base and access split as findRecursiveVariable, but searches the base
        // among the fields of the frame's unqualified data structures.
        AtomicReference<Variable> variableResult = new AtomicReference<>(new Variable());
        String variableBase = name;
        String variableAccess = null;
        if (variableBase.endsWith(")") && !variableBase.matches("^\\(\\d+\\)$")) {
            variableBase = name.substring(0, name.indexOf("("));
            variableAccess = name.substring(name.indexOf("("));
        }

        String finalVariableBase = variableBase;
        String finalVariableAccess = variableAccess;
        // Collects the variables reference of each unqualified data structure in the frame;
        // qualified structures are skipped.
        List<Integer> dsUnqualifiedReferences = debuggee.getVariables(
                frameId).stream()
                .filter(jarikoVariable -> jarikoVariable.getJarikoType() instanceof AbstractDataStructureType && !((AbstractDataStructureType) jarikoVariable.getJarikoType()).isQualified())
                .map(Variable::getVariablesReference)
                .collect(Collectors.toList());
        // Every structure is searched and a later match overwrites an earlier one, so when two
        // structures share a field name, the last one in frame order wins.
        for (int dsUnqualifiedReference : dsUnqualifiedReferences) {
            List<JarikoVariable> variables = debuggee.getVariables(dsUnqualifiedReference);
            if (variables != null) {
                variables.stream()
                        .filter(dsField -> dsField.getName().equalsIgnoreCase(finalVariableBase) )
                        .findFirst().ifPresent(found -> {
                            // With an access such as (2), the search goes on among the found
                            // field's children; otherwise the field itself is returned.
                            if (finalVariableAccess != null) {
                                variableResult.set(findRecursiveVariable(
                                    debuggee,
                                    finalVariableAccess,
                                    found.getVariablesReference()));
                            } else {
                                variableResult.set(found);
                            }
                        });
            }
        }
        return variableResult.get();
    }

    public DisconnectResponse onDisconnect(DisconnectArguments arguments) {
        LOGGER.debug("onDisconnect: {}", arguments);
        // Cleanup releases any parked debuggee and consumer before the response is returned.
        cleanup();
        return new DisconnectResponse();
    }

    public NextResponse onNext(NextArguments arguments) {
        LOGGER.debug("onNext: {}", arguments);
        // Storing the mode before notifying means the woken debuggee reads the new mode at its
        // next statement.
        context.getRequestAttributes().put(DEBUG_ACTION_ATTRIBUTE, DebugAction.onNext);
        handleStep();
        return new NextResponse();
    }


    public StepInResponse onStepIn(StepInArguments arguments) {
        LOGGER.debug("onStepIn: {}", arguments);
        // Like onNext, but each statement then stops with reason entry.
        context.getRequestAttributes().put(DEBUG_ACTION_ATTRIBUTE, DebugAction.onStepIn);
        handleStep();
        return new StepInResponse();
    }

    public ContinueResponse onContinue(ContinueArguments arguments) {
        LOGGER.debug("onContinue: {}", arguments);
        // Continuing switches to stopping only at breakpoints until another step request arrives.
        context.getRequestAttributes().put(DEBUG_ACTION_ATTRIBUTE, DebugAction.onContinue);
        handleStep();
        return new ContinueResponse();
    }

    public ScopesResponse onScopes(ScopesArguments arguments) {
        LOGGER.debug("onScopes: {}", arguments);
        // Each frame gets one scope, named after its source and referencing its stack frame id. A
        // function frame adds a second scope for its owning program.
        DebuggingSource debuggingSource = debuggee.getDebuggingSource(arguments.getFrameId());
        List<Scope> scopes = new ArrayList<>();
        Scope scope = new Scope();
        scope.setName(debuggingSource.getName());
        scope.setVariablesReference(debuggingSource.getStackFrameId());
        scopes.add(scope);

        if (debuggingSource instanceof DebuggingFunction) {
            Scope scopeProgram = new Scope();
            scopeProgram.setName(((DebuggingFunction) debuggingSource).getProgram().getName());
            scopeProgram.setVariablesReference(((DebuggingFunction) debuggingSource).getProgram().getStackFrameId());
            scopes.add(scopeProgram);
        }

        ScopesResponse scopesResponse = new ScopesResponse();
        scopesResponse.getBody().setScopes(scopes);
        return scopesResponse;
    }

    public VariablesResponse onVariables(VariablesArguments arguments) {
        LOGGER.debug("onVariables: {}", arguments);
        VariablesResponse variablesResponse = new VariablesResponse();
        // The debuggee's variables for the reference are copied into a new list for the body.
        variablesResponse.getBody().setVariables(debuggee.getVariables(arguments.getVariablesReference())
                .stream()
                .collect(Collectors.toList()));
        return variablesResponse;
    }

    public SetVariableResponse onSetVariable(SetVariableArguments arguments) {
        LOGGER.debug("onSetVariable: {}", arguments);
        SetVariableResponse setVariableResponse = new SetVariableResponse();
        // The reference picks the source that owns the variable. That source applies the change
        // and returns the value to show; if it returns null, the body carries no value.
        DebuggingSource mDebuggingSource = debuggee.getDebuggingSourceByVariableReferences(arguments.getVariablesReference());
        String newValue = mDebuggingSource.setVariable(arguments);
        if (newValue != null) {
            setVariableResponse.getBody().setValue(newValue);
        }
        return setVariableResponse;
    }

    public SourceResponse onSource(SourceArguments arguments) {
        LOGGER.debug("onSource: {}", arguments);
        SourceResponse sourceResponse = new SourceResponse();
        // Example: a reference mapped to jar:file:/lib/app.jar!/src/PGM.rpgle gives
        // /src/PGM.rpgle, and after the leading slash is dropped, src/PGM.rpgle is read through a
        // classloader from the program finder factory.
        String name = getResourceName(arguments);
        try (InputStream in = (ResourceProgramFinderClassloaderFactory.newInstance().createClassLoader())
                .getResourceAsStream(name.replaceAll("^/", ""))) {
            // A missing resource and read errors both reach the caller as unchecked exceptions.
            if (in == null) {
                throw new RuntimeException("Resource not found for name: " + name);
            }
            // The bytes are decoded with the platform default charset.
            sourceResponse.getBody().setContent(new String(in.readAllBytes()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return sourceResponse;
    }

    // Returns the entry path inside the jar addressed by the source reference
    private String getResourceName(SourceArguments arguments) {
        // Unknown reference ids, and any scheme other than jar, are rejected with an unchecked
        // exception.
        Map<Integer, URI> sourceReferenceIds = debuggee.getJarikoDebugeeContext().getSourceReferenceIds();
        URI sourceUri = sourceReferenceIds.get(arguments.getSource().getSourceReference());
        if (sourceUri == null) {
            throw new RuntimeException("Source not found for sourceReference: " + arguments.getSource().getSourceReference());
        }
        if (!sourceUri.getScheme().equals("jar")) {
            throw new RuntimeException("Invalid URI scheme: " + sourceUri.getScheme() + ". Only scheme supported is 'jar'");
        }
        // Takes the text between the first and second exclamation marks; anything after a second
        // one is dropped.
        return sourceUri.toString().split("!")[1];
    }

    private void handleStep() {
        LOGGER.debug("handleStep");
        // notify wakes at most one thread, the one parked in the statement callback; if none is
        // waiting, the call has no effect.
        synchronized (debuggeThreadLocker) {
            debuggeThreadLocker.notify();
        }
    }

    private String getProgramName(String program) {
        return JarikoUtils.extractProgramName(program);
    }

    private void controlFlowProgram(boolean noDebug) {
        // The callback gets the current source and the line being run. It decides whether to stop
        // and, if so, reports the stop and parks the thread until the next step, continue or
        // cleanup.
        debuggee.onStatement((currentSource, line) -> {
            // Lines run inside a function are keyed by the owning program's name, so the program's
            // breakpoint list is the one consulted.
            SourceBreakpointKey key = new SourceBreakpointKey(
                    line.getSourceReferenceType(),
                    currentSource instanceof  DebuggingFunction ? ((DebuggingFunction) currentSource).getProgramName() : currentSource.getName());

            List<SourceReference> sourceBreakpoints = breakpoints.getOrDefault(key, EMPTY_BREAKPOINTS);
            try {
                // The source and line are recorded before deciding, so evaluate and indicator
                // requests made during a stop see where the program is.
                debuggingSource = currentSource;
                currentSource.setCurrentLine(line);
                DebugAction debugAction = (DebugAction) context.getRequestAttributes().get(DEBUG_ACTION_ATTRIBUTE);
                // With no mode stored yet, the run behaves as a continue and stops only at
                // breakpoints.
                if (debugAction == null) {
                    debugAction = DebugAction.onContinue;
                }
                boolean reqContinue = context.getRequestAttributes().get("continue") != null;
                LOGGER.debug("Executing line: {}, continue: {}, breakpoints: {}", line, reqContinue, currentSource.getBreakpoints().toString());
                StoppedEventBody.Reason stopReason = null;
                // The decision, the event and the wait all happen inside the monitor, so a step
                // request's notify cannot slip in between sending the stop and starting to wait.
                synchronized (debuggeThreadLocker) {
                    switch (debugAction) {
                        case onContinue:
                            if (sourceBreakpoints.contains(currentSource.getSourceReference())) {
                                stopReason = StoppedEventBody.Reason.breakpoint;
                            }
                            break;
                        case onNext:
                            stopReason = StoppedEventBody.Reason.step;
                            break;
                        case onStepIn:
                            stopReason = StoppedEventBody.Reason.entry;
                            break;
                        default:
                    }
                    // A stop sends a stopped event tied to the executor thread's id.
                    if (stopReason != null) {
                        StoppedEvent stoppedEvent = new StoppedEvent();
                        stoppedEvent.getBody().setThreadId(threadId);
                        stoppedEvent.getBody().setReason(stopReason);
                        try {
                            LOGGER.debug("Send event: {}", stoppedEvent);
                            context.sendEvent(stoppedEvent);
                        } catch (IOException e) {
                            // Send failures and interruption are rethrown unchecked, so the
                            // callback ends with an exception on the debuggee thread.
                            throw new RuntimeException(e);
                        }
                        if (!noDebug) {
                            // wait releases the monitor, so handleStep and cleanup can enter it
                            // and notify.
                            debuggeThreadLocker.wait();
                        }
                    }
                }
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    @Nullable
    private EvaluateResponse getResponseForIndicator(String expression) {
        // Reads indicators from the source last reached by a statement, not from the frame the
        // client named. No such indicator gives null.
        JarikoVariable indicatorVariable = debuggingSource.getIndicator(expression);
        if (indicatorVariable != null) {
            EvaluateResponse response = new EvaluateResponse();
            response.getBody().setResult(indicatorVariable.getValue());
            return response;
        }
        return null;
    }

    private Runnable onEnd() {
        // Runs when the debuggee ends. A detached handler tells the client the session has
        // terminated; otherwise the state becomes debugged and the thread waiting in consume is
        // woken.
        return () -> {
            try {
                if (debugAttachedState.get().getAttachedState() == AttachedState.detached) {
                    context.sendEvent(new TerminatedEvent());
                } else {
                    synchronized (debugAttachedState) {
                        debugAttachedState.get().setAttachedState(AttachedState.debugged);
                        debugAttachedState.notify();
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * Makes cleanup run its body once; later calls return at once.
     */
    private boolean cleanupAlreadyInvoked = false;

    public void cleanup() {
        if (cleanupAlreadyInvoked) {
            return;
        }
        cleanupAlreadyInvoked = true;
        LOGGER.debug("cleanup");
        // Logs the caller's stack at debug level, showing which path triggered cleanup.
        LOGGER.debug("stacktrace", new Exception(""));
        // the run goes on to its end with no stop
        breakpoints.values().forEach(List::clear);
        context.getRequestAttributes().put(DEBUG_ACTION_ATTRIBUTE, DebugAction.onContinue);
        // The notify is sent only once a statement has been reached, since the callback sets
        // debuggingSource before it can wait.
        if (debuggingSource != null) {
            synchronized (debuggeThreadLocker) {
                debuggeThreadLocker.notify();
            }
        }
        // The executor is shut down only after a successful launch. shutdownNow interrupts the
        // worker, and an interrupt during a stop comes out of the callback as an unchecked
        // exception.
        if (launched.get()) {
            LOGGER.debug("Shutdown executor...");
            executor.shutdownNow();
            LOGGER.debug("Shutdown done");
        }
        // notifyAll wakes every thread parked in consume, whether or not its debuggee has
        // finished.
        synchronized (debugAttachedState) {
            debugAttachedState.notifyAll();
        }
    }
}
