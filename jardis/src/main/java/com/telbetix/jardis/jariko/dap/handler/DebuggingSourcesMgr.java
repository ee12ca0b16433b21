/*
 * Creates, caches and looks up the debugging views of the programs, procedures and copies of one
 * debug session. Every view takes its id from one shared counter and is registered under that id,
 * so that a DAP source reference can find it again later. Programs are cached by name, and each
 * program is parsed only once, with debugging information. A procedure gets a new view on every
 * request. A copy's path maps to one statements holder per copy name. That holder is filled from
 * the statements of the programs loaded so far and is handed to every occurrence of that copy,
 * whichever of the two is created first.
 */
package com.telbetix.jardis.jariko.dap.handler;

import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.dap.model.DebuggingCopyInProgram;
import com.telbetix.jardis.jariko.dap.model.DebuggingCopyStatementsHolder;
import com.telbetix.jardis.jariko.dap.model.DebuggingFunction;
import com.telbetix.jardis.jariko.dap.model.DebuggingProgram;
import com.telbetix.jardis.jariko.dap.model.DebuggingSource;
import com.telbetix.rpgparser.interpreter.ISymbolTable;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;
import com.telbetix.rpgparser.parsing.facade.SourceParser;
import com.telbetix.rpgparser.parsing.facade.SourceReferenceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Creates and keeps the debugging sources of a debugging session, numbered by one counter
 */
public class DebuggingSourcesMgr {

    private final JarikoDebugeeContext jarikoDebugeeContext;
    private final Function<String, Source> sourceSupplier;
    /**
     * The counter starts at 0 and incrementAndGet runs before the value is read, so the first id
     * handed out is 1.
     */
    private final AtomicInteger uniqueReferenceIds = new AtomicInteger();
    private final Supplier<Integer> uniqueReferenceIdSupplier = uniqueReferenceIds::incrementAndGet;
    /**
     * Every registered view by id, including procedures, copy holders and copy occurrences; the
     * shown code never removes an entry.
     */
    private final Map<Integer, DebuggingSource> debuggingSources = new HashMap<>();
    private final Map<String, DebuggingProgram> debuggingPrograms = new HashMap<>();
    private final Map<String, CompilationUnit> compilationUnits = new HashMap<>();
    private final Map<String, DebuggingCopyStatementsHolder> copyStatementsHolders = new HashMap<>();
    /**
     * Every copy occurrence created inside a program is kept here, so that a holder created later
     * can still be bound to it.
     */
    private final List<DebuggingCopyInProgram> debuggingCopiesInProgram = new ArrayList<>();

    public DebuggingSourcesMgr(JarikoDebugeeContext jarikoDebugeeContext, Function<String, Source> sourceSupplier) {
        this.jarikoDebugeeContext = jarikoDebugeeContext;
        this.sourceSupplier = sourceSupplier;
    }

    public Function<String, Source> getSourceSupplier() {
        return sourceSupplier;
    }

    /**
     * On the first request for a name, this builds the program with callbacks for parsing it and
     * for the copy occurrences it creates, registers it and caches it; later requests return the
     * cached program.
     */
    public synchronized DebuggingSource getDebuggingSource(String programName) {
        DebuggingProgram debuggingProgram = debuggingPrograms.get(programName);
        if (debuggingProgram == null) {
            debuggingProgram = register(new DebuggingProgram(sourceSupplier.apply(programName), programName, uniqueReferenceIdSupplier,
                    jarikoDebugeeContext.getJavaSystemInterface(), this::getCompilationUnit, sourceSupplier, this::onDebuggingCopyCreated));
            debuggingPrograms.put(programName, debuggingProgram);
        }
        return debuggingProgram;
    }

    /**
     * Each call registers a new DebuggingFunction with a new id. Its AST is the procedure of the
     * parsed program whose name matches functionName ignoring case, or null when none matches.
     */
    public synchronized DebuggingSource getDebuggingSource(String programName, String functionName, ISymbolTable symbolTable) {
        DebuggingProgram debuggingProgram = (DebuggingProgram) getDebuggingSource(programName);
        // the function gets a source of its own, since it follows the copies it runs in
        Source source = new Source();
        // The supplier may have given the program no source, in which case the function's source
        // stays empty.
        if (debuggingProgram.getSource() != null) {
            source.setName(debuggingProgram.getSource().getName());
            source.setPath(debuggingProgram.getSource().getPath());
            source.setSourceReference(debuggingProgram.getSource().getSourceReference());
        }
        return register(new DebuggingFunction(source, debuggingProgram, functionName, programName, uniqueReferenceIdSupplier,
                jarikoDebugeeContext.getJavaSystemInterface(), symbolTable,
                (name, table) -> getCompilationUnit(programName).getProcedures().stream()
                        .filter(procedure -> procedure.getProcedureName().equalsIgnoreCase(functionName))
                        .findFirst()
                        .orElse(null)));
    }

    public synchronized DebuggingSource getDebuggingSource(int uniqueReferenceId) {
        return debuggingSources.get(uniqueReferenceId);
    }

    /**
     * @return the debugging source of a program's path, or for a copy's path the holder of its statements,
     * which the copies of the programs share so that their breakpoints are verified and hit
     */
    public synchronized DebuggingSource getDebuggingSource(Source source) {
        // A path that is not a copy resolves to the program named by it, through the cached
        // program lookup.
        if (!JarikoUtils.isCopy(source.getPath())) {
            return getDebuggingSource(JarikoUtils.extractProgramName(source.getPath()));
        }
        String copyName = JarikoUtils.extractCopyName(source.getPath());
        // There is one holder per copy name, created and registered the first time that copy's
        // path is asked for.
        DebuggingCopyStatementsHolder statementsHolder = copyStatementsHolders.computeIfAbsent(copyName,
                name -> register(new DebuggingCopyStatementsHolder(source, name, uniqueReferenceIdSupplier)));
        // The statements are gathered again on every call, so programs loaded since the previous
        // call contribute too. distinct drops a statement that more than one program yields.
        statementsHolder.setStatements(debuggingPrograms.values().stream()
                .flatMap(debuggingProgram -> debuggingProgram.getStatements().stream())
                .filter(statement -> statement.getSourceReferenceType() == SourceReferenceType.Copy && statement.getSourceId().equals(copyName))
                .distinct()
                .collect(Collectors.toList()));
        // Binds the holder to every occurrence of this copy already created, including those
        // created before the holder existed.
        debuggingCopiesInProgram.stream()
                .filter(debuggingCopy -> debuggingCopy.getName().equals(copyName))
                .forEach(debuggingCopy -> debuggingCopy.setStatementsHolder(statementsHolder));
        return statementsHolder;
    }

    /**
     * Programs call this back when they create a copy occurrence. The occurrence is registered and
     * remembered, and it is bound at once if the copy's holder already exists; otherwise
     * getDebuggingSource(Source) binds it later.
     */
    private void onDebuggingCopyCreated(DebuggingCopyInProgram debuggingCopyInProgram) {
        register(debuggingCopyInProgram);
        debuggingCopiesInProgram.add(debuggingCopyInProgram);
        if (copyStatementsHolders.containsKey(debuggingCopyInProgram.getName())) {
            debuggingCopyInProgram.setStatementsHolder(copyStatementsHolders.get(debuggingCopyInProgram.getName()));
        }
    }

    // each program is parsed once, with the debugging information
    private synchronized CompilationUnit getCompilationUnit(String programName) {
        CompilationUnit compilationUnit = compilationUnits.get(programName);
        if (compilationUnit == null) {
            // The first finder that returns a non-null source wins, so the order of the finders
            // decides which of two same-named programs is parsed.
            String source = jarikoDebugeeContext.getProgramFinders().stream()
                    .map(programFinder -> programFinder.findRpgProgram(programName))
                    .filter(Objects::nonNull)
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Program " + programName + " not found"));
            // If parsing throws, nothing is stored, so the next request parses the program again.
            compilationUnit = new SourceParser(jarikoDebugeeContext.getConfiguration(), jarikoDebugeeContext.getProgramFinders())
                    .parse(programName, source);
            compilationUnits.put(programName, compilationUnit);
        }
        return compilationUnit;
    }

    /**
     * Stores the view under its id, replacing any view already stored under that id, and returns
     * it with its own type so that callers need no cast.
     */
    private <T extends DebuggingSource> T register(T debuggingSource) {
        debuggingSources.put(debuggingSource.getUniqueReferenceId(), debuggingSource);
        return debuggingSource;
    }
}
