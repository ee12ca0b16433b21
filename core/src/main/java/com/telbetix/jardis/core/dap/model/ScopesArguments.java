/*
 * Frame whose scopes are asked for; as a primitive int, an absent value reads as 0.
 */
package com.telbetix.jardis.core.dap.model;

public class ScopesArguments {
    private int frameId;

    public int getFrameId() {
        return frameId;
    }
}
