/*
 * A document URI with a version read from JSON. The version is an Integer, so it may be null.
 */
package com.telbetix.jardis.core.lsp.model;

public class VersionedTextDocumentIdentifier {
    private String uri;
    private Integer version;

    public String getUri() {
        return uri;
    }

    public Integer getVersion() {
        return version;
    }
}
