/*
 * Identifies a document by URI. With no setter, Gson fills it when parsing.
 */
package com.telbetix.jardis.core.lsp.model;

public class TextDocumentIdentifier {
    private String uri;

    public String getUri() {
        return uri;
    }
}
