/*
 * Request for the links in the named document.
 */
package com.telbetix.jardis.core.lsp.model;

public class DocumentLinkParams {
    private TextDocumentIdentifier textDocument;

    public TextDocumentIdentifier getTextDocument() {
        return textDocument;
    }
}
