/*
 * Reply listing breakpoint lines. The constructor creates the body, whose final list grows only
 * through addBreakpoint, so it is empty unless filled.
 */
package com.telbetix.jardis.core.dap.model;

import java.util.ArrayList;
import java.util.List;

public class BreakpointLocationsResponse extends Response<BreakpointLocationsResponse.Body> {

    public BreakpointLocationsResponse() {
        super(new Body());
    }

    public static class Body {
        private final List<BreakpointLocation> breakpoints = new ArrayList<>();

        public void addBreakpoint(BreakpointLocation breakpoint) {
            breakpoints.add(breakpoint);
        }
    }
}
