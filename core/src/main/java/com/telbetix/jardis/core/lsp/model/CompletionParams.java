/*
 * Completion request: the document, and the cursor position in it where proposals are wanted.
 */
package com.telbetix.jardis.core.lsp.model;

public class CompletionParams {
    private TextDocumentIdentifier textDocument;
    private Position position;

    public TextDocumentIdentifier getTextDocument() {
        return textDocument;
    }

    public Position getPosition() {
        return position;
    }
}
