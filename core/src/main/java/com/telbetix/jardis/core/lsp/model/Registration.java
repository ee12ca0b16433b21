/*
 * One registration: an id, a method name and options of any type. Because registerOptions is
 * declared as Object, Gson serializes it by its runtime class.
 */
package com.telbetix.jardis.core.lsp.model;

public class Registration {
    private String id;
    private String method;
    private Object registerOptions;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Object getRegisterOptions() {
        return registerOptions;
    }

    public void setRegisterOptions(Object registerOptions) {
        this.registerOptions = registerOptions;
    }
}
