/*
 * One variable as shown to the client, with its value as text. In DAP, a variablesReference of 0
 * means there is nothing to expand. Any other value is sent back in a variables request to fetch
 * the children, and namedVariables counts them.
 */
package com.telbetix.jardis.core.dap.model;

public class Variable {
    private String name;
    private String value;
    private int variablesReference;
    private int namedVariables;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getVariablesReference() {
        return variablesReference;
    }

    public void setVariablesReference(int variablesReference) {
        this.variablesReference = variablesReference;
    }

    public int getNamedVariables() {
        return namedVariables;
    }

    public void setNamedVariables(int namedVariables) {
        this.namedVariables = namedVariables;
    }
}
