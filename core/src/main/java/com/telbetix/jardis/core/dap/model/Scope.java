package com.telbetix.jardis.core.dap.model;

public class Scope {
    private String name;
    /**
     * Handed back in a variables request to list this scope's variables.
     */
    private int variablesReference;
    // required on the wire, no caller sets it
    private boolean expensive;

    public void setName(String name) {
        this.name = name;
    }

    public void setVariablesReference(int variablesReference) {
        this.variablesReference = variablesReference;
    }
}
