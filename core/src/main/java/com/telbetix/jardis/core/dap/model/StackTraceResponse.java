/*
 * Reply to stackTrace; getStackFrames returns the body's own final list, so callers fill it by
 * adding to that list.
 */
package com.telbetix.jardis.core.dap.model;

import java.util.ArrayList;
import java.util.List;

public class StackTraceResponse extends Response<StackTraceResponse.Body> {

    public StackTraceResponse() {
        super(new Body());
    }

    public static class Body {
        private final List<StackFrame> stackFrames = new ArrayList<>();

        public List<StackFrame> getStackFrames() {
            return stackFrames;
        }
    }
}
