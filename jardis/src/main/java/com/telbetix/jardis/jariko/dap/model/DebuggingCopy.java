/*
 * Base for copy sources that decide where a break is allowed by membership in a replaceable
 * statement list. Breakpoints are kept in a list that can be iterated while other threads change
 * it.
 */
package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.rpgparser.parsing.facade.SourceReference;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public abstract class DebuggingCopy extends AbstractDebuggingSource {

    /**
     * Empty until setStatements is called, so canBreak returns false for every reference before
     * then.
     */
    private List<SourceReference> statements = new ArrayList<>();

    private final List<SourceReference> breakpoints = new CopyOnWriteArrayList<>();

    public DebuggingCopy(Source source, String name, Supplier<Integer> uniqueReferenceIdSupplier) {
        super(source, name, uniqueReferenceIdSupplier);
    }

    public List<SourceReference> getStatements() {
        return statements;
    }

    public void setStatements(List<SourceReference> statements) {
        this.statements = statements;
    }

    @Override
    public List<SourceReference> getBreakpoints() {
        return breakpoints;
    }

    @Override
    public boolean canBreak(SourceReference sourceReference) {
        // Uses SourceReference equality; a reference that is not listed exactly cannot take a
        // breakpoint.
        return statements.contains(sourceReference);
    }
}
