/*
 * Save notification; text is filled in because saving was advertised with includeText.
 */
package com.telbetix.jardis.core.lsp.model;

public class DidSaveTextDocumentParams {
    private TextDocumentIdentifier textDocument;
    private String text;

    public TextDocumentIdentifier getTextDocument() {
        return textDocument;
    }

    public String getText() {
        return text;
    }
}
