/*
 * Insert text formats, which the connection's Gson adapter writes and reads as numbers: PlainText
 * as 1 and Snippet as 2.
 */
package com.telbetix.jardis.core.lsp.model;

public enum InsertTextFormat {
    PlainText(1),
    Snippet(2);

    private final int value;

    InsertTextFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
