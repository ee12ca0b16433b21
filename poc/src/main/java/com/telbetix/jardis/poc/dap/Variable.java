/*
 * Holds a variable's name and whether it may change; equality and hashing use both fields, so two
 * variables sharing a name but not mutability are distinct keys.
 */
package com.telbetix.jardis.poc.dap;

import java.util.Objects;

/**
 * A variable of the toy language of the debuggee, a key of its variables
 */
public class Variable {

    private final String name;
    private final boolean mutable;

    public Variable(String name, boolean mutable) {
        this.name = name;
        this.mutable = mutable;
    }

    public String getName() {
        return name;
    }

    public boolean isMutable() {
        return mutable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes means a subclass instance never equals a Variable, keeping equals
        // symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        Variable that = (Variable) o;
        return mutable == that.mutable && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, as map keys require.
        return Objects.hash(name, mutable);
    }

    @Override
    public String toString() {
        return "Variable{" +
                "name=" + name +
                ", mutable=" + mutable +
                '}';
    }
}
