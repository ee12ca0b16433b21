package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.dap.model.SetVariableArguments;
import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.rpgparser.parsing.facade.SourceReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Holder of the statements of a copy; it holds no variables of its own.
 **/
public class DebuggingCopyStatementsHolder extends DebuggingCopy {

    private SourceReference currentLine;
    /**
     * A single map is shared by every instance and returned as is, so anything a caller puts into
     * it is seen by all holders.
     */
    private static final Map<Integer, List<JarikoVariable>> VARIABLES = new HashMap<>();

    public DebuggingCopyStatementsHolder(Source source, String name, Supplier<Integer> uniqueReferenceIdSupplier) {
        super(source, name, uniqueReferenceIdSupplier);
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
        // no variables are held here
        return VARIABLES;
    }

    @Override
    public String setVariable(SetVariableArguments setVariableArguments) {
        // nothing is assigned, the given value is returned as is
        return setVariableArguments.getValue();
    }

    @Override
    public JarikoVariable getIndicator(String indicatorName) {
        // Holders have no indicators, so callers must handle null.
        return null;
    }
}
