/*
 * Key of a set of breakpoints that pairs the kind of source with a name. A program and a copy that
 * share a name get different keys in hash-based maps.
 */
package com.telbetix.jardis.jariko.dap.handler;

import com.telbetix.rpgparser.parsing.facade.SourceReferenceType;

import java.util.Objects;

/**
 * The key of the breakpoints of a program or of a copy
 */
public class SourceBreakpointKey {

    private final SourceReferenceType type;
    private final String name;

    public SourceBreakpointKey(SourceReferenceType type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * Two keys are equal only when they are of the same class, kind and name; a null name equals
     * only another null name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SourceBreakpointKey that = (SourceBreakpointKey) o;
        return type == that.type && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name);
    }
}
