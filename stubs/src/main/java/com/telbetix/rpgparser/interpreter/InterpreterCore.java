/* Stand-in for jariko's InterpreterCore, written from its callers in Jardis: what a debugger may do with a running program or procedure. */
package com.telbetix.rpgparser.interpreter;

import java.util.Map;

public interface InterpreterCore {

    /**
     * Converts the value (e.g. what a user typed) to the target's type, stores it and returns the stored value.
     */
    Value assign(AbstractDataDefinition target, Value value);

    /**
     * @return the indicators set so far, by number
     */
    Map<Integer, BooleanValue> getIndicators();
}
