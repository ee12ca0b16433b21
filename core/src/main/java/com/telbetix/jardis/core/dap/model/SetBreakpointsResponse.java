/*
 * Reply to setBreakpoints. The body exists from construction, and its final list grows only
 * through addBreakpoint, one entry per call.
 */
package com.telbetix.jardis.core.dap.model;

import java.util.ArrayList;
import java.util.List;

public class SetBreakpointsResponse extends Response<SetBreakpointsResponse.Body> {

    public SetBreakpointsResponse() {
        super(new Body());
    }

    public static class Body {
        private final List<Breakpoint> breakpoints = new ArrayList<>();

        public void addBreakpoint(Breakpoint breakpoint) {
            breakpoints.add(breakpoint);
        }
    }
}
