/*
 * One line where a breakpoint can be placed, in a locations reply.
 */
package com.telbetix.jardis.core.dap.model;

public class BreakpointLocation {
    private int line;

    public void setLine(int line) {
        this.line = line;
    }
}
