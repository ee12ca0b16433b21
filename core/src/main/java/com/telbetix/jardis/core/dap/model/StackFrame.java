/*
 * One stack frame, with its id, display name, source and line; the int id and line default to 0
 * when unset.
 */
package com.telbetix.jardis.core.dap.model;

public class StackFrame {
    private int id;
    private String name;
    private Source source;
    private int line;
    // required on the wire, no caller sets it
    private int column;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public void setLine(int line) {
        this.line = line;
    }
}
