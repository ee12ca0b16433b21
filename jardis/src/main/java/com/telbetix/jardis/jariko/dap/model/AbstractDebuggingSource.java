/*
 * Base for debugger sources, holding the protocol source, a display name and an id drawn from a
 * shared counter when the object is built.
 */
package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.dap.model.Source;

import java.util.function.Supplier;

public abstract class AbstractDebuggingSource implements DebuggingSource {

    private final Source source;
    private final String name;

    /**
     * Drawn once from the supplier, so each instance uses exactly one value; it serves as both the
     * unique reference and the stack frame id.
     */
    private final int uniqueReferenceId;

    /**
     * Kept so subclasses can draw further ids, for example when numbering variables.
     */
    protected final Supplier<Integer> uniqueReferenceIdSupplier;

    public AbstractDebuggingSource(Source source, String name, Supplier<Integer> uniqueReferenceIdSupplier) {
        this.source = source;
        this.name = name;
        this.uniqueReferenceId = uniqueReferenceIdSupplier.get();
        this.uniqueReferenceIdSupplier = uniqueReferenceIdSupplier;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Source getSource() {
        return source;
    }

    @Override
    public int getStackFrameId() {
        return uniqueReferenceId;
    }

    @Override
    public int getUniqueReferenceId() {
        return uniqueReferenceId;
    }

    @Override
    public String toString() {
        return "AbstractDebuggingSource{" +
                "source=" + source +
                ", name=" + name +
                ", uniqueReferenceId=" + uniqueReferenceId +
                '}';
    }
}
