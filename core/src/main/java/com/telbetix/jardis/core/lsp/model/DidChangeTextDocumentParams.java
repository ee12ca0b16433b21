/*
 * Change notification: the document with its new version, and the edits made, each applied to the
 * text left by the one before it.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class DidChangeTextDocumentParams {
    private VersionedTextDocumentIdentifier textDocument;
    private List<TextDocumentContentChangeEvent> contentChanges;

    public VersionedTextDocumentIdentifier getTextDocument() {
        return textDocument;
    }

    public List<TextDocumentContentChangeEvent> getContentChanges() {
        return contentChanges;
    }
}
