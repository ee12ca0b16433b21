/*
 * A response holds id and result as plain Objects, so either can hold a number, a string or any
 * result type. The error field stays null unless setError is called.
 */
package com.telbetix.jardis.core.lsp.model;

public class ResponseMessage {
    private Object id;
    private Object result;
    private ResponseError error;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public ResponseError getError() {
        return error;
    }

    public void setError(ResponseError error) {
        this.error = error;
    }
}
