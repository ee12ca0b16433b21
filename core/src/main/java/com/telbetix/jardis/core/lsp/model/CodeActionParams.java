/*
 * Code action request: the document, and the range in it that the client has selected or points
 * at.
 */
package com.telbetix.jardis.core.lsp.model;

public class CodeActionParams {
    private TextDocumentIdentifier textDocument;
    private Range range;

    public TextDocumentIdentifier getTextDocument() {
        return textDocument;
    }

    public Range getRange() {
        return range;
    }
}
