/*
 * Reply to variables. The body exists from construction, and its list starts empty until
 * setVariables replaces it.
 */
package com.telbetix.jardis.core.dap.model;

import java.util.ArrayList;
import java.util.List;

public class VariablesResponse extends Response<VariablesResponse.Body> {

    public VariablesResponse() {
        super(new Body());
    }

    public static class Body {
        private List<Variable> variables = new ArrayList<>();

        public void setVariables(List<Variable> variables) {
            this.variables = variables;
        }
    }
}
