/*
 * includeText is a boxed Boolean. When it is unset it is null, and the connection's Gson leaves it
 * out of the JSON.
 */
package com.telbetix.jardis.core.lsp.model;

public class SaveOptions {
    private Boolean includeText;

    public Boolean getIncludeText() {
        return includeText;
    }

    public void setIncludeText(Boolean includeText) {
        this.includeText = includeText;
    }
}
