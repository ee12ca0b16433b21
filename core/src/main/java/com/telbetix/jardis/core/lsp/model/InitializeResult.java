/*
 * Answer to initialize, carrying the server capabilities, such as those built by
 * createServerCapabilities.
 */
package com.telbetix.jardis.core.lsp.model;

public class InitializeResult {
    private ServerCapabilities capabilities;

    public ServerCapabilities getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(ServerCapabilities capabilities) {
        this.capabilities = capabilities;
    }
}
