/*
 * Debugger view of a whole program. Construction loads its compilation unit, fails if there are no
 * copy blocks, and creates one DebuggingCopyInProgram per copy block. Each copy is reported to a
 * callback and kept for lookup when execution enters that copy. Statements load lazily, while
 * variables, assignments and indicators go through a symbol table and interpreter core set after
 * construction.
 */
package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.dap.model.SetVariableArguments;
import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.dap.util.JarikoVariableHelper;
import com.telbetix.rpgparser.interpreter.AbstractDataDefinition;
import com.telbetix.rpgparser.interpreter.DataDefinition;
import com.telbetix.rpgparser.interpreter.ISymbolTable;
import com.telbetix.rpgparser.interpreter.InterpreterCore;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;
import com.telbetix.rpgparser.parsing.facade.CopyBlock;
import com.telbetix.rpgparser.parsing.facade.CopyId;
import com.telbetix.rpgparser.parsing.facade.SourceReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebuggingProgram extends AbstractDebuggingSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(DebuggingProgram.class);

    private final SystemInterface systemInterface;

    private final Function<String, CompilationUnit> compilationUnitSupplier;

    private ISymbolTable symbolTable;

    private List<SourceReference> breakpoints = new CopyOnWriteArrayList<>();

    private List<SourceReference> statements;

    private SourceReference currentLine;

    /**
     * Filled once by the constructor; onEnterCopy searches it by name.
     */
    private final List<DebuggingCopyInProgram> debuggingCopiesInProgram = new ArrayList<>();

    private InterpreterCore interpreterCore;

    public DebuggingProgram(Source source, String name, Supplier<Integer> uniqueReferenceIdSupplier, SystemInterface systemInterface, Function<String, CompilationUnit> compilationUnitSupplier, Function<String, Source> sourceSupplier, Consumer<DebuggingCopyInProgram> debuggingCopyCreated) {
        super(source, name, uniqueReferenceIdSupplier);
        this.systemInterface = systemInterface;
        // Must be assigned before the copy loop, since each new copy calls getStatements, which
        // uses this supplier.
        this.compilationUnitSupplier = compilationUnitSupplier;
        // Obtaining debug information
        final CompilationUnit compilationUnit = compilationUnitSupplier.apply(name);
        // A null copy-block list counts as missing debug information and stops construction with a
        // RuntimeException.
        if (compilationUnit.getCopyBlocks() == null) {
            throw new RuntimeException("Program " + name + " does not contains the debugging infos.");
        }
        compilationUnit.getCopyBlocks().forEach((CopyBlock copyBlock) -> {
            // The CopyId's string form serves both as the copy's name and as the key for its
            // source; onEnterCopy matches on the same form.
            String copyName = copyBlock.getCopyId().toString();
            Source copySource = sourceSupplier.apply(copyName);
            DebuggingCopyInProgram debuggingCopyInProgram = new DebuggingCopyInProgram(copySource, copyName, uniqueReferenceIdSupplier, this);
            // The callback sees the copy before it is added to this program's own list.
            debuggingCopyCreated.accept(debuggingCopyInProgram);
            debuggingCopiesInProgram.add(debuggingCopyInProgram);
        });
    }

    @Override
    public List<SourceReference> getBreakpoints() {
        return breakpoints;
    }

    @Override
    public SourceReference getSourceReference() {
        return currentLine;
    }

    @Override
    public boolean canBreak(SourceReference sourceReference) {
        return getStatements().contains(sourceReference);
    }

    @Override
    public Map<Integer, List<JarikoVariable>> getVariables() {
        // Requires setSymbolTable to have been called; entries are keyed by this program's stack
        // frame id, which DebuggingCopyInProgram re-keys for copies.
        return JarikoVariableHelper.getVariables(this.symbolTable, this.getStackFrameId(), this.uniqueReferenceIdSupplier);
    }

    @Override
    public String setVariable(SetVariableArguments setVariableArguments) {
        StringValue stringValue = new StringValue(setVariableArguments.getValue(), true);
        // A frame variable whose variablesReference matches the request makes the name a field of
        // that data structure, matched ignoring case; otherwise a top-level lookup is used.
        Optional<JarikoVariable> dataStructVariable = this.getVariables().get(this.getStackFrameId()).stream().filter(v -> v.getVariablesReference() == setVariableArguments.getVariablesReference()).findFirst();
        AbstractDataDefinition dataDefinition;
        if (dataStructVariable.isPresent()) {
            DataDefinition struct = (DataDefinition) getSymbolTable().dataDefinitionByName(dataStructVariable.get().getName());
            dataDefinition = struct.getFields().stream().filter(f -> f.getName().equalsIgnoreCase(setVariableArguments.getName())).findFirst().get();
        } else {
            dataDefinition = getSymbolTable().dataDefinitionByName(setVariableArguments.getName());
        }

        if (dataDefinition != null) {
            // interpreterCore must be set by then; the assigned value comes back rendered as text,
            // while an unresolved name logs a warning and returns null.
            return interpreterCore.assign(dataDefinition, stringValue).render();
        } else {
            LOGGER.warn("Variable name: {} with value: {} cannot be assigned", setVariableArguments.getName(), setVariableArguments.getValue());
        }
        return null;
    }

    @Override
    public JarikoVariable getIndicator(String indicatorName) {
        return JarikoVariableHelper.getIndicator(interpreterCore, indicatorName);
    }

    public ISymbolTable getSymbolTable() {
        return symbolTable;
    }

    public void setSymbolTable(ISymbolTable symbolTable) {
        this.symbolTable = symbolTable;
    }

    public void setBreakpoints(List<SourceReference> breakpoints) {
        // Replaces the list outright, so the list passed in becomes the one getBreakpoints
        // returns.
        this.breakpoints = breakpoints;
    }

    @Override
    public void setCurrentLine(SourceReference currentLine) {
        this.currentLine = currentLine;
    }

    public List<SourceReference> getStatements() {
        if (statements == null) {
            // Computed once and shared: each copy created by the constructor receives this same
            // list through setStatements.
            statements = JarikoUtils.getStatements(this.getCompilationUnit(), this.getName());
        }
        return statements;
    }

    public CompilationUnit getCompilationUnit() {
        // Not cached; the supplier is called with the program name on every call.
        return compilationUnitSupplier.apply(getName());
    }

    SystemInterface getSystemInterface() {
        return systemInterface;
    }

    public DebuggingCopyInProgram onEnterCopy(CopyId copyId) {
        // Returns the first copy whose name equals the CopyId's string form, or null when the
        // program has no such copy.
        Optional<DebuggingCopyInProgram> copy = debuggingCopiesInProgram.stream().filter(debuggingCopy -> debuggingCopy.getName().equals(copyId.toString())).findFirst();
        return copy.orElse(null);
    }

    public void setInterpreterCore(InterpreterCore interpreterCore) {
        this.interpreterCore = interpreterCore;
    }
}
