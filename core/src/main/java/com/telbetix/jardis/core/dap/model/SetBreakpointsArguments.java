package com.telbetix.jardis.core.dap.model;

import java.util.ArrayList;
import java.util.List;

public class SetBreakpointsArguments {
    /**
     * The breakpoints sent here replace all earlier ones of this source.
     */
    private Source source;
    // stays empty when the client leaves the optional breakpoints out
    private List<SourceBreakpoint> breakpoints = new ArrayList<>();

    public Source getSource() {
        return source;
    }

    public List<SourceBreakpoint> getBreakpoints() {
        return breakpoints;
    }
}
