/*
 * Document link capability; the boolean constructor sets resolveProvider, and the no-argument
 * constructor leaves it null so that it stays unset.
 */
package com.telbetix.jardis.core.lsp.model;

public class DocumentLinkOptions {
    private Boolean resolveProvider;

    public DocumentLinkOptions() {
    }

    public DocumentLinkOptions(boolean resolveProvider) {
        this.resolveProvider = resolveProvider;
    }

    public Boolean getResolveProvider() {
        return resolveProvider;
    }

    public void setResolveProvider(Boolean resolveProvider) {
        this.resolveProvider = resolveProvider;
    }
}
