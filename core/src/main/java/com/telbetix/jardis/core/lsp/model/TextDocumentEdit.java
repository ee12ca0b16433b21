/*
 * The edits for one document. The identifier names the document and an optional version, and the
 * list holds the TextEdits. Both are stored by reference, so later changes to the list show here.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class TextDocumentEdit {
    private OptionalVersionedTextDocumentIdentifier textDocument;
    private List<TextEdit> edits;

    public OptionalVersionedTextDocumentIdentifier getTextDocument() {
        return textDocument;
    }

    public void setTextDocument(OptionalVersionedTextDocumentIdentifier textDocument) {
        this.textDocument = textDocument;
    }

    public List<TextEdit> getEdits() {
        return edits;
    }

    public void setEdits(List<TextEdit> edits) {
        this.edits = edits;
    }
}
