/*
 * Reply to setVariable; the body, created in the constructor, holds the value as text.
 */
package com.telbetix.jardis.core.dap.model;

public class SetVariableResponse extends Response<SetVariableResponse.Body> {

    public SetVariableResponse() {
        super(new Body());
    }

    public static class Body {
        private String value;

        public void setValue(String value) {
            this.value = value;
        }
    }
}
