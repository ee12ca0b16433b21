/*
 * Id of the request being cancelled; it is an Object because request ids may be numbers or
 * strings.
 */
package com.telbetix.jardis.core.lsp.model;

public class CancelParams {
    private Object id;

    public Object getId() {
        return id;
    }
}
