/*
 * Names the variable by its container's variablesReference and its own name, and gives the new
 * value as text.
 */
package com.telbetix.jardis.core.dap.model;

public class SetVariableArguments {
    private int variablesReference;
    private String name;
    private String value;

    public int getVariablesReference() {
        return variablesReference;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
