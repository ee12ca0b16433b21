/*
 * A change read from JSON: the new text and a Range, which is null when the JSON has none.
 */
package com.telbetix.jardis.core.lsp.model;

public class TextDocumentContentChangeEvent {
    private Range range;
    private String text;

    public Range getRange() {
        return range;
    }

    public String getText() {
        return text;
    }
}
