/*
 * Line of one breakpoint the client asks to set.
 */
package com.telbetix.jardis.core.dap.model;

public class SourceBreakpoint {
    private int line;

    public int getLine() {
        return line;
    }
}
