/*
 * Carries a single progress token whose type T is chosen by the caller.
 */
package com.telbetix.jardis.core.lsp.model;

public class WorkDoneProgressCreateParams<T> {
    private T token;

    public T getToken() {
        return token;
    }

    public void setToken(T token) {
        this.token = token;
    }
}
