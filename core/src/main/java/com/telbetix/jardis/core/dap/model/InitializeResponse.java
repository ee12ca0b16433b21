/*
 * Reply to initialize whose body is a fresh Capabilities with every flag null.
 */
package com.telbetix.jardis.core.dap.model;

public class InitializeResponse extends Response<Capabilities> {

    public InitializeResponse() {
        super(new Capabilities());
    }
}
