/*
 * Protocol Variable extended with the interpreter's own Type of the value, alongside the protocol
 * fields.
 */
package com.telbetix.jardis.jariko.dap.model;

import com.telbetix.jardis.core.dap.model.Variable;
import com.telbetix.rpgparser.interpreter.Type;

public class JarikoVariable extends Variable {

    private Type jarikoType;

    public Type getJarikoType() {
        return jarikoType;
    }

    public void setJarikoType(Type jarikoType) {
        this.jarikoType = jarikoType;
    }
}
