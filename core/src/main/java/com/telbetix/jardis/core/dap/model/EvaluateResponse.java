/*
 * Reply to evaluate whose body is created in the constructor; its variablesReference stays 0
 * unless set, meaning the result has nothing to expand.
 */
package com.telbetix.jardis.core.dap.model;

public class EvaluateResponse extends Response<EvaluateResponse.Body> {

    public EvaluateResponse() {
        super(new Body());
    }

    public static class Body {
        private String result;
        private int variablesReference;

        public void setResult(String result) {
            this.result = result;
        }

        public void setVariablesReference(int variablesReference) {
            this.variablesReference = variablesReference;
        }
    }
}
