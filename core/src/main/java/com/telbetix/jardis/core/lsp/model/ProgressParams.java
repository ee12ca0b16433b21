/*
 * Pairs a progress token of type T with a payload of type V. The caller chooses both types.
 */
package com.telbetix.jardis.core.lsp.model;

public class ProgressParams<T, V> {
    private T token;
    private V value;

    public T getToken() {
        return token;
    }

    public void setToken(T token) {
        this.token = token;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }
}
