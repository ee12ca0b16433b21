/*
 * Copy included in a program: it borrows the parent program's statements, variables, assignments
 * and indicators, and tracks its own current line. Once a statements holder is set, breakpoint
 * checks and the breakpoint list come from that holder instead of the inherited ones.
 */
package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.dap.model.SetVariableArguments;
import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.rpgparser.parsing.facade.SourceReference;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class DebuggingCopyInProgram extends DebuggingCopy {

    private final DebuggingProgram parentProgram;

    private SourceReference currentLine;

    private DebuggingCopyStatementsHolder statementsHolder;

    public DebuggingCopyInProgram(Source source, String name, Supplier<Integer> uniqueReferenceIdSupplier, DebuggingProgram parentProgram) {
        super(source, name, uniqueReferenceIdSupplier);
        this.parentProgram = parentProgram;
        // Calls the parent's lazy getStatements, so the parent's compilation unit supplier must
        // already be assigned when this constructor runs.
        setStatements(parentProgram.getStatements());
    }

    public DebuggingProgram getParentProgram() {
        return parentProgram;
    }

    @Override
    public void setCurrentLine(SourceReference currentLine) {
        this.currentLine = currentLine;
    }

    @Override
    public SourceReference getSourceReference() {
        return currentLine;
    }

    @Override
    public Map<Integer, List<JarikoVariable>> getVariables() {
        final Map<Integer, List<JarikoVariable>> variables = parentProgram.getVariables();
        // From a variable stack point of view this copy is equivalent to the caller program
        variables.put(this.getUniqueReferenceId(), variables.get(parentProgram.getUniqueReferenceId()));
        variables.remove(parentProgram.getUniqueReferenceId());
        return variables;
    }

    @Override
    public String setVariable(SetVariableArguments setVariableArguments) {
        return parentProgram.setVariable(setVariableArguments);
    }

    @Override
    public boolean canBreak(SourceReference sourceReference) {
        // A null holder means the statements inherited from the parent apply.
        if (statementsHolder != null) {
            return statementsHolder.canBreak(sourceReference);
        } else {
            return super.canBreak(sourceReference);
        }
    }

    @Override
    public List<SourceReference> getBreakpoints() {
        if (statementsHolder != null) {
            return statementsHolder.getBreakpoints();
        } else {
            return super.getBreakpoints();
        }
    }

    @Override
    public JarikoVariable getIndicator(String indicatorName) {
        return parentProgram.getIndicator(indicatorName);
    }

    public void setStatementsHolder(DebuggingCopyStatementsHolder statementsHolder) {
        this.statementsHolder = statementsHolder;
    }
}
