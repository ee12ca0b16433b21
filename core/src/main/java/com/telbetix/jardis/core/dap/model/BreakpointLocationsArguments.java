/*
 * Names the source whose possible breakpoint lines are asked for.
 */
package com.telbetix.jardis.core.dap.model;

public class BreakpointLocationsArguments {
    private Source source;

    public Source getSource() {
        return source;
    }
}
