/*
 * Contract shared by programs, functions and copies, so the debugger can track current lines and
 * breakpoints, check where breaks are allowed, and read or assign variables and indicators the
 * same way.
 */
package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.dap.model.SetVariableArguments;
import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.rpgparser.parsing.facade.SourceReference;

import java.util.List;
import java.util.Map;

public interface DebuggingSource {

    String getName();

    Source getSource();

    int getUniqueReferenceId();

    /**
     * AbstractDebuggingSource returns its unique reference id here as well.
     */
    int getStackFrameId();

    List<SourceReference> getBreakpoints();

    void setCurrentLine(SourceReference statement);

    SourceReference getSourceReference();

    boolean canBreak(SourceReference sourceReference);

    Map<Integer, List<JarikoVariable>> getVariables();

    String setVariable(SetVariableArguments setVariableArguments);

    JarikoVariable getIndicator(String indicatorName);
}
