/*
 * Debugger view of a function called from a program: it names itself after its caller and loads
 * its statements lazily from a compilation unit built from that qualified name and its symbol
 * table. Variables are read through the symbol table and written through an interpreter core. The
 * interpreter core must be set through setInterpreterCore before setVariable or getIndicator are
 * used.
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
import com.telbetix.rpgparser.parsing.facade.SourceReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebuggingFunction extends AbstractDebuggingSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(DebuggingFunction.class);

    private final DebuggingProgram program;

    private String callerName;

    private final SystemInterface systemInterface;

    private final BiFunction<String, ISymbolTable, CompilationUnit> compilationUnitSupplier;

    private ISymbolTable symbolTable;

    private List<SourceReference> breakpoints = new ArrayList<>();

    private List<SourceReference> statements;

    private SourceReference currentLine;

    private InterpreterCore interpreterCore;

    public DebuggingFunction(Source source, DebuggingProgram program, String functionName, String callerName, Supplier<Integer> uniqueReferenceIdSupplier, SystemInterface systemInterface, ISymbolTable symbolTable, BiFunction<String, ISymbolTable, CompilationUnit> compilationUnitSupplier) {
        super(source, functionName, uniqueReferenceIdSupplier);
        this.program = program;
        this.callerName = callerName;
        this.systemInterface = systemInterface;
        this.compilationUnitSupplier = compilationUnitSupplier;
        this.symbolTable = symbolTable;
    }

    @Override
    public String getName() {
        // Qualified by caller, e.g. caller "PGM" and function "CALC" give "PGM.CALC"; the
        // compilation unit and statement lookups also receive this qualified name.
        return callerName + "." + super.getName();
    }

    public void setSource(Source source) {
        // Copies each field into the existing Source object rather than replacing it, because the
        // field is final; anyone holding the result of getSource() sees the update.
        this.getSource().setName(source.getName());
        this.getSource().setPath(source.getPath());
        this.getSource().setSourceReference(source.getSourceReference());
        this.getSource().setPresentationHint(source.getPresentationHint());
        this.getSource().setOrigin(source.getOrigin());
        this.getSource().setSources(source.getSources());
        this.getSource().setAdapterData(source.getAdapterData());
        this.getSource().setChecksums(source.getChecksums());
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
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
        // Statements are resolved once, on the first call, using the caller name current at that
        // time.
        return getStatements().contains(sourceReference);
    }

    @Override
    public Map<Integer, List<JarikoVariable>> getVariables() {
        // The helper is called again on each request, keyed by this function's stack frame id.
        return JarikoVariableHelper.getVariables(this.symbolTable, this.getStackFrameId(), this.uniqueReferenceIdSupplier);
    }

    public DebuggingProgram getProgram() {
        return program;
    }

    public String getProgramName() {
        return program.getName();
    }

    @Override
    public String setVariable(SetVariableArguments setVariableArguments) {
        // The new value arrives as text and is wrapped in a StringValue before assignment.
        StringValue stringValue = new StringValue(setVariableArguments.getValue(), true);
        // A frame variable whose variablesReference equals the request's marks the request as
        // targeting a field of that data structure; otherwise the name is looked up at the top
        // level.
        Optional<JarikoVariable> dataStructVariable = this.getVariables().get(this.getStackFrameId()).stream().filter(v -> v.getVariablesReference() == setVariableArguments.getVariablesReference()).findFirst();
        AbstractDataDefinition dataDefinition;
        if (dataStructVariable.isPresent()) {
            DataDefinition struct = (DataDefinition) symbolTable.dataDefinitionByName(dataStructVariable.get().getName());
            // Fields match by name ignoring case; the structure must contain the named field,
            // because get() on an empty Optional throws NoSuchElementException.
            dataDefinition = struct.getFields().stream().filter(f -> f.getName().equalsIgnoreCase(setVariableArguments.getName())).findFirst().get();
        } else {
            dataDefinition = symbolTable.dataDefinitionByName(setVariableArguments.getName());
        }

        if (dataDefinition != null) {
            // Returns the assigned value as rendered text; an unknown top-level name falls through
            // to the warning and a null result.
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

    @Override
    public void setCurrentLine(SourceReference currentLine) {
        this.currentLine = currentLine;
    }

    public void setInterpreterCore(InterpreterCore interpreterCore) {
        this.interpreterCore = interpreterCore;
    }

    private List<SourceReference> getStatements() {
        if (statements == null) {
            // Cached after the first lookup; getCompilationUnit itself is not cached and calls the
            // supplier each time.
            statements = JarikoUtils.getStatements(this.getCompilationUnit(), this.getName());
        }
        return statements;
    }

    private CompilationUnit getCompilationUnit() {
        return compilationUnitSupplier.apply(getName(), symbolTable);
    }
}
