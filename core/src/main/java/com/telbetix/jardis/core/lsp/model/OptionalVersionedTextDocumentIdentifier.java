/*
 * Names a document by URI, with a boxed Integer version that may be null.
 */
package com.telbetix.jardis.core.lsp.model;

public class OptionalVersionedTextDocumentIdentifier {
    private String uri;
    private Integer version;

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }
}
