/*
 * Pairs a Range with the newText that replaces it. It has only setters, so it is only written out.
 */
package com.telbetix.jardis.core.lsp.model;

public class TextEdit {
    private Range range;
    private String newText;

    public void setRange(Range range) {
        this.range = range;
    }

    public void setNewText(String newText) {
        this.newText = newText;
    }
}
