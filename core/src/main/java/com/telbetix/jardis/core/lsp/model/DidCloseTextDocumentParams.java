/*
 * Close notification that names only the document the client closed.
 */
package com.telbetix.jardis.core.lsp.model;

public class DidCloseTextDocumentParams {
    private TextDocumentIdentifier textDocument;

    public TextDocumentIdentifier getTextDocument() {
        return textDocument;
    }
}
