/*
 * Open notification carrying the whole document item, including its text.
 */
package com.telbetix.jardis.core.lsp.model;

public class DidOpenTextDocumentParams {
    private TextDocumentItem textDocument;

    public TextDocumentItem getTextDocument() {
        return textDocument;
    }
}
