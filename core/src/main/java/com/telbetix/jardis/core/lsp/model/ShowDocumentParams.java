/*
 * The URI of a document to show. It has only a setter, so it is only ever written out.
 */
package com.telbetix.jardis.core.lsp.model;

public class ShowDocumentParams {
    private String uri;

    public void setUri(String uri) {
        this.uri = uri;
    }
}
