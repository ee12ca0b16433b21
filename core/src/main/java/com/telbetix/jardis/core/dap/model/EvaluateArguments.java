/*
 * The expression to evaluate and its frame; frameId may be null, unlike ScopesArguments.frameId.
 */
package com.telbetix.jardis.core.dap.model;

public class EvaluateArguments {
    private String expression;
    private Integer frameId;

    public String getExpression() {
        return expression;
    }

    public Integer getFrameId() {
        return frameId;
    }
}
