/*
 * Completion capability; resolveProvider is a Boolean, so it can stay unset instead of defaulting
 * to false.
 */
package com.telbetix.jardis.core.lsp.model;

public class CompletionOptions {
    private Boolean resolveProvider;

    public Boolean getResolveProvider() {
        return resolveProvider;
    }

    public void setResolveProvider(Boolean resolveProvider) {
        this.resolveProvider = resolveProvider;
    }
}
