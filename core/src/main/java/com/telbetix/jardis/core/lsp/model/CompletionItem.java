/*
 * One completion proposal: the label shown, the text to insert and how to read it, and
 * documentation. When insertText is set, the client inserts it instead of the label.
 */
package com.telbetix.jardis.core.lsp.model;

public class CompletionItem {
    private String label;
    private String insertText;
    private InsertTextFormat insertTextFormat;
    private MarkupContent documentation;

    public CompletionItem() {
    }

    /**
     * Sets only the label; every other field stays null until a setter is called.
     */
    public CompletionItem(String label) {
        this.label = label;
    }

    public String getInsertText() {
        return insertText;
    }

    public void setInsertText(String insertText) {
        this.insertText = insertText;
    }

    public void setInsertTextFormat(InsertTextFormat insertTextFormat) {
        this.insertTextFormat = insertTextFormat;
    }

    public void setDocumentation(MarkupContent documentation) {
        this.documentation = documentation;
    }
}
