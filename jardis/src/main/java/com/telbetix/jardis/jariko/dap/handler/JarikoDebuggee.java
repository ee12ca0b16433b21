/*
 * Runs one program in the jariko interpreter under a debug adapter and keeps a stack of debugging
 * sources (programs, functions and copy members) that follows the interpreter's current nesting.
 * The constructor registers interpreter callbacks that push and pop that stack. On each statement,
 * it hands the top of the stack and the statement's source reference to the consumer set through
 * onStatement. run executes the prepared program and reports success or failure to the client as
 * output events. getStackFrames turns the stack, top first, into stack frames and caches their
 * variables, which getVariables then reads. Errors collected by the onError callback become stderr
 * output with source positions.
 */
package com.telbetix.jardis.jariko.dap.handler;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.JardisUtils;
import com.telbetix.jardis.core.dap.handler.Context;
import com.telbetix.jardis.core.dap.model.Category;
import com.telbetix.jardis.core.dap.model.Group;
import com.telbetix.jardis.core.dap.model.OutputEvent;
import com.telbetix.jardis.core.dap.model.StackFrame;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.dap.model.DebuggingCopyInProgram;
import com.telbetix.jardis.jariko.dap.model.DebuggingFunction;
import com.telbetix.jardis.jariko.dap.model.DebuggingProgram;
import com.telbetix.jardis.jariko.dap.model.DebuggingSource;
import com.telbetix.jardis.jariko.dap.model.JarikoVariable;
import com.telbetix.jardis.jariko.dap.model.StatementConsumer;
import com.telbetix.rpgparser.execution.CommandLineProgram;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.ErrorEvent;
import com.telbetix.rpgparser.execution.JarikoCallback;
import com.telbetix.rpgparser.execution.MainExecutionContext;
import com.telbetix.rpgparser.interpreter.ISymbolTable;
import com.telbetix.rpgparser.interpreter.InterpreterCore;
import com.telbetix.rpgparser.jvminterop.JavaSystemInterface;
import com.telbetix.rpgparser.parsing.facade.SourceReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kotlin.Unit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class represents a jariko debugee, that is a program executed by jariko
 * that can be debugged
 */
public class JarikoDebuggee implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(JarikoDebuggee.class);

    private final Context context;
    private final JarikoDebugeeContext jarikoDebugeeContext;
    private final DebuggingSourcesMgr debuggingSourcesMgr;
    private final Runnable onEnd;
    /**
     * Built in the constructor and executed by run; it stays unset when construction throws, in
     * which case inError is true.
     */
    private CommandLineProgram commandLineProgram;

    /**
     * The top is the source whose statements are running; entry callbacks push and exit callbacks
     * pop, so each entry must be matched by its exit. A copy entered while a function runs sits
     * just under that function instead of on top.
     */
    private final Stack<DebuggingSource> sourcesStack = new Stack<>();

    /**
     * Set only when the constructor fails; nothing in this class resets it.
     */
    private boolean inError;

    /**
     * Filled by the onError callback; when non-empty, handleJarikoError reports these instead of
     * the raw stack trace.
     */
    final List<ErrorEvent> errorEvents = new ArrayList<>();

    /**
     * Must be set through onStatement before the program runs, since the statement callback
     * invokes it unconditionally.
     */
    private StatementConsumer onStatement;

    /**
     * Keyed by variables reference; cleared and refilled on every getStackFrames call, so it only
     * reflects the frames last returned.
     */
    private final Map<Integer, List<JarikoVariable>> variables = new HashMap<>();

    /**
     * the core interpreter that is created by JarikoCallback
     * We use an atomic reference that will be changed when an interpreter is created.
     * An interpreter is created at program level or in case of calling an rpg function
     */
    private final AtomicReference<InterpreterCore> interpreterCoreReference = new AtomicReference<>();

    /**
     * Installs the callbacks, creates the command line program and loads the main program's
     * debugging source. Any Throwable marks the debuggee in error and is reported through
     * handleJarikoError, which also runs onEnd.
     */
    JarikoDebuggee(String programName, Context context, JardisSession jardisSession,
        JarikoDebugeeContext jarikoDebugeeContext, Runnable onEnd) {
        this.context = context;
        this.jarikoDebugeeContext = jarikoDebugeeContext;

        JavaSystemInterface javaSystemInterface = jarikoDebugeeContext.getJavaSystemInterface();
        debuggingSourcesMgr = JarikoUtils.createDebuggingSrcMgr(context, jarikoDebugeeContext, jardisSession);
        this.onEnd = onEnd;

        Configuration configuration = jarikoDebugeeContext.getConfiguration();
        JarikoCallback jarikoCallback = new JarikoCallback();

        // The callback is attached to the configuration before the program is created or executed,
        // so the hooks below fire for this run.
        configuration.setJarikoCallback(jarikoCallback);

        // Kept so that the next program or function entry can attach the interpreter that was just
        // created for it.
        jarikoCallback.setOnInterpreterCreation(interpreterCore -> {
            interpreterCoreReference.set(interpreterCore);
            return Unit.INSTANCE;
        });

        // The program's source is pushed; for a DebuggingProgram, the symbol table and current
        // interpreter are attached so its variables can be read while paused.
        jarikoCallback.setOnEnterPgm((program, symbolTable) -> {
            DebuggingSource debuggingSource = getDebuggingSource(program);
            sourcesStack.push(debuggingSource);
            if (debuggingSource instanceof DebuggingProgram) {
                ((DebuggingProgram) debuggingSource).setSymbolTable(symbolTable);
                ((DebuggingProgram) debuggingSource).setInterpreterCore(interpreterCoreReference.get());
            }
            return Unit.INSTANCE;
        });

        // Pops whether or not the program ended with an error.
        jarikoCallback.setOnExitPgm((program, symbolTable, error) -> {
            sourcesStack.pop();
            return Unit.INSTANCE;
        });

        // Resolves the name of the program owning the caller frame: a function frame gives its own
        // program's name, while program and copy frames give their own name.
        jarikoCallback.setOnEnterFunction(((functionName, params, symbolTable) -> {

            DebuggingSource lastDebuggingSource = sourcesStack.peek();
            String lastProgramName;
            if (lastDebuggingSource instanceof DebuggingProgram) {
                lastProgramName = sourcesStack.peek().getName();
            }
            else if (lastDebuggingSource instanceof DebuggingFunction) {
                lastProgramName = ((DebuggingFunction) sourcesStack.peek()).getProgram().getName();
            }
            else if (lastDebuggingSource instanceof DebuggingCopyInProgram) {
                lastProgramName = sourcesStack.peek().getName();
            }
            else {
                throw new IllegalStateException("Unexpected last debugging source: " + lastDebuggingSource);
            }

            // The lookup by program and function name is used as a DebuggingFunction, and it
            // receives the interpreter created for this call.
            DebuggingSource debuggingSource =
                getDebuggingSource(lastProgramName, functionName, symbolTable);
            ((DebuggingFunction) debuggingSource).setInterpreterCore(interpreterCoreReference.get());
            sourcesStack.push(debuggingSource);
            return Unit.INSTANCE;
        }));

        jarikoCallback.setOnExitFunction(((functionName, returnValue) -> {
            sourcesStack.pop();
            return Unit.INSTANCE;
        }));

        jarikoCallback.setOnEnterCopy(copyId -> {
            LOGGER.debug("enter copyId: {}", copyId);
            // The program owning the copy is taken from the top frame: the frame itself, the
            // parent of a copy, or a function's program.
            DebuggingSource debuggingSource = sourcesStack.peek();

            DebuggingProgram debuggingProgram = null;
            if (debuggingSource instanceof DebuggingProgram) {
                debuggingProgram = (DebuggingProgram) debuggingSource;
            }
            else if (debuggingSource instanceof DebuggingCopyInProgram) {
                debuggingProgram = ((DebuggingCopyInProgram) debuggingSource).getParentProgram();
            }
            else if (debuggingSource instanceof DebuggingFunction) {
                debuggingProgram = ((DebuggingFunction) debuggingSource).getProgram();
            }
            else {
                sourcesStack.push(debuggingSource);
            }

            if (debuggingProgram != null) {
                // when a function is in execution, the copy is inserted below it
                // and becomes the function's source
                DebuggingCopyInProgram debuggingCopyInProgram = debuggingProgram.onEnterCopy(copyId);
                // When the program returns no copy source, the stack is left unchanged.
                if (debuggingCopyInProgram != null) {
                    if (debuggingSource instanceof DebuggingFunction) {
                        // Example: the stack [P, F] becomes [P, C, F]; F stays on top, but it now
                        // shows C's source and has C as its caller name.
                        sourcesStack.add(sourcesStack.size() - 1, debuggingCopyInProgram);
                        ((DebuggingFunction) debuggingSource).setSource(debuggingCopyInProgram.getSource());
                        ((DebuggingFunction) debuggingSource).setCallerName(debuggingCopyInProgram.getName());
                    }
                    else {
                        sourcesStack.push(debuggingCopyInProgram);
                    }
                }
            }

            return Unit.INSTANCE;
        });

        // Mirrors entry: if a function is on top, the copy was inserted just below it, so the
        // element at size minus two is removed, for example [P, C, F] back to [P, F]. Otherwise
        // the copy itself is on top and is popped.
        jarikoCallback.setOnExitCopy(copyId -> {
            LOGGER.debug("exit copyId: {}", copyId);
            if (sourcesStack.peek() instanceof DebuggingFunction) {
                sourcesStack.remove(sourcesStack.size() - 2);
            }
            else {
                sourcesStack.pop();
            }
            return null;
        });

        // The copy keeps the reference type, source id and relative line but drops the statement
        // (last argument null). The consumer receives it together with the current top frame.
        jarikoCallback.setOnEnterStatement(((lineNumber, sourceReference) -> {

            // copy of SourceReference without statement
            SourceReference mySourceRef = sourceReference
                .copy(sourceReference.getSourceReferenceType(),
                    sourceReference.getSourceId(),
                    sourceReference.getRelativeLine(), null);
            onStatement.accept(sourcesStack.peek(), mySourceRef);

            return Unit.INSTANCE;
        }));

        // Errors are only logged and collected here; they reach the client through
        // handleJarikoError.
        jarikoCallback.setOnError(errorEvent -> {
                LOGGER.error("errorEvent: {}", errorEvent);
                errorEvents.add(errorEvent);
                return Unit.INSTANCE;
            }
        );

        // Display output goes to the client's console with a CRLF terminator and is also printed
        // to standard output.
        javaSystemInterface.setOnDisplay((message, printStream) -> {
            LOGGER.debug("Display message {}", message);
            sendLog(message + "\r\n", Category.console);
            System.out.println(message);
            return Unit.INSTANCE;
        });

        try {
            commandLineProgram = jarikoDebugeeContext.createCommandLineProgram(programName);
            // Loading the main program source needs a main execution context. If none exists yet,
            // one is opened with this configuration and system interface, and the program name is
            // set before loading.
            Runnable run = () -> debuggingSourcesMgr.getDebuggingSource(programName);
            if (MainExecutionContext.INSTANCE.isCreated()) {
                run.run();
            }
            else {
                MainExecutionContext.INSTANCE.execute(configuration, javaSystemInterface, executionContext -> {
                    executionContext
                        .setExecutionProgramName(programName);
                    run.run();
                    return Unit.INSTANCE;
                });
            }
        }
        catch (Throwable e) {
            inError = true;
            handleJarikoError(e);
        }
    }

    /**
     * Sets the consumer that receives each executed statement with its current source.
     */
    public void onStatement(StatementConsumer onStatement) {
        this.onStatement = onStatement;
    }

    private DebuggingSource getDebuggingSource(String name) {
        return debuggingSourcesMgr.getDebuggingSource(name);
    }

    private DebuggingSource getDebuggingSource(String programName, String functionName, ISymbolTable symbolTable) {
        return debuggingSourcesMgr.getDebuggingSource(programName, functionName, symbolTable);
    }

    /**
     * Finds a source by its unique reference id through the sources manager, independent of the
     * current stack.
     */
    public DebuggingSource getDebuggingSource(int uniqueReferenceId) {
        return debuggingSourcesMgr.getDebuggingSource(uniqueReferenceId);
    }

    /**
     * Scans the stack from the bottom (Stream over Stack starts at index 0) and returns the first
     * source whose variables map contains the reference. It does not use the cache that
     * getStackFrames fills.
     */
    public DebuggingSource getDebuggingSourceByVariableReferences(int variableReferences) {
        return sourcesStack.stream()
            .filter(debuggingSource -> debuggingSource.getVariables().containsKey(variableReferences))
            .findFirst()
            .get();
    }

    public boolean isInError() {
        return inError;
    }

    /**
     * On success, a stdout message is sent and onEnd runs; an Exception goes to handleJarikoError,
     * which runs onEnd after reporting.
     */
    @Override
    public void run() {
        try {
            jarikoDebugeeContext.execute(commandLineProgram);
            sendLog("Program executed successfully", Category.stdout);
            onEnd.run();
        }
        catch (Exception e) {
            handleJarikoError(e);
        }
    }

    /**
     * Frames are listed top of stack first, as the debug protocol expects. Sources whose current
     * source reference is null produce no frame and contribute no variables.
     */
    public List<StackFrame> getStackFrames() {
        List<DebuggingSource> reversed = new ArrayList<>();
        for (int i = sourcesStack.size() - 1; i >= 0; i--) {
            reversed.add(sourcesStack.get(i));
        }

        variables.clear();

        return reversed.stream()
            .map(debuggingSource -> {
                if (debuggingSource.getSourceReference() != null) {
                    StackFrame stackFrame = new StackFrame();
                    stackFrame.setName(debuggingSource.getName());
                    stackFrame.setId(debuggingSource.getStackFrameId());
                    stackFrame.setLine(debuggingSource.getSourceReference().getRelativeLine());
                    stackFrame.setSource(debuggingSource.getSource());
                    // With duplicate keys, putAll lets the frame mapped later (deeper in the call
                    // chain) overwrite the earlier entry.
                    variables.putAll(debuggingSource.getVariables());
                    return stackFrame;
                }
                return null;
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    /**
     * Returns null for a reference that does not come from the most recent getStackFrames call.
     */
    public List<JarikoVariable> getVariables(int variablesReference) {
        return variables.get(variablesReference);
    }

    public Map<Integer, List<JarikoVariable>> getVariables() {
        return variables;
    }

    /**
     * Wraps plain text in an output event of the given category and sends it to the client.
     */
    private void sendLog(String log, Category category) {
        OutputEvent outputEvent = new OutputEvent();
        OutputEvent.Body body = new OutputEvent.Body();
        outputEvent.setBody(body);
        body.setCategory(category);
        body.setOutput(log);
        sendEvent(outputEvent);
    }

    /**
     * send error logs enriching them with source reference in which parsed
     * the statement which generated the error
     */
    private void sendLog(List<ErrorEvent> errorEvents) {
        // Several errors are wrapped between a group start, titled after the first error, and a
        // group end. A single error is sent plain, and an empty list sends nothing.
        if (errorEvents.size() > 1) {
            sendEvent(createStartGroup(errorEvents.get(0)));
            errorEvents.forEach(errorEvent -> sendEvent(createOutputEventBody(errorEvent)));
            sendEvent(createEndGroup());
        }
        else {
            errorEvents.forEach(errorEvent -> sendEvent(createOutputEventBody(errorEvent)));
        }
    }

    /**
     * A failed send is logged and swallowed, so reporting output never aborts the caller.
     */
    private void sendEvent(OutputEvent outputEvent) {
        try {
            context.sendEvent(outputEvent);
        }
        catch (IOException e) {
            LOGGER.error("Cannot send log", e);
        }
    }

    /**
     * The group title is the first error's cleaned message, cut to its first 100 characters; for
     * example, a 250-character message shows characters 0 to 99.
     */
    private OutputEvent createStartGroup(ErrorEvent errorEvent) {
        OutputEvent outputEvent = new OutputEvent();
        OutputEvent.Body body = new OutputEvent.Body();
        outputEvent.setBody(body);
        body.setCategory(Category.stderr);
        body.setGroup(Group.start);
        String errorMessage = JarikoUtils.clearErrorMessage(errorEvent.getError().getMessage());
        if (errorMessage.length() > 100) {
            body.setOutput(errorMessage.substring(0, 100));
        }
        else {
            body.setOutput(errorMessage);
        }
        return outputEvent;
    }

    /**
     * Uses the first issue extracted from the error message, or the whole message when no issue is
     * found, and cleans the result before sending.
     */
    private OutputEvent createOutputEventBody(ErrorEvent errorEvent) {
        OutputEvent outputEvent = new OutputEvent();
        OutputEvent.Body body = new OutputEvent.Body();
        outputEvent.setBody(body);
        body.setCategory(Category.stderr);
        Collection<String> issues = JarikoUtils.extractIssues(errorEvent.getError().getMessage());
        String message;
        if (!issues.isEmpty()) {
            message = issues.iterator().next();
        }
        else {
            message = errorEvent.getError().getMessage();
        }
        body.setOutput(JarikoUtils.clearErrorMessage(message));

        // enrich log with source reference
        SourceReference sourceReference = errorEvent.getSourceReference();
        if (sourceReference != null) {
            // The source is resolved from the reference's source id so the client can open the
            // file at the failing statement.
            body.setSource(debuggingSourcesMgr.getSourceSupplier().apply(sourceReference.getSourceId()));
            // The column sent is one higher than the start column of the position, while the line
            // is passed unchanged.
            body.setColumn(sourceReference.getPosition().getStart().getColumn() + 1);
            body.setLine(sourceReference.getPosition().getStart().getLine());
        }
        return outputEvent;
    }

    private OutputEvent createEndGroup() {
        OutputEvent outputEvent = new OutputEvent();
        OutputEvent.Body body = new OutputEvent.Body();
        outputEvent.setBody(body);
        body.setCategory(Category.stderr);
        body.setGroup(Group.end);
        return outputEvent;
    }

    /**
     * Logs the failure, then sends the collected error events if there are any, otherwise the
     * throwable's stack trace, as stderr. It always finishes by running onEnd. errorEvents is not
     * cleared here.
     */
    private void handleJarikoError(Throwable t) {
        LOGGER.error("Interpretation error", t);
        if (errorEvents.isEmpty()) {
            sendLog(JardisUtils.getStackTraceAsString(t), Category.stderr);
        }
        else {
            sendLog(errorEvents);
        }
        onEnd.run();
    }

    JarikoDebugeeContext getJarikoDebugeeContext() {
        return jarikoDebugeeContext;
    }

}
