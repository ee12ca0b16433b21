/*
 * Reference of the container whose child variables are asked for.
 */
package com.telbetix.jardis.core.dap.model;

public class VariablesArguments {
    private int variablesReference;

    public int getVariablesReference() {
        return variablesReference;
    }
}
