/*
 * Text paired with a MarkupKind. There are only setters, because Gson serializes the fields
 * directly.
 */
package com.telbetix.jardis.core.lsp.model;

public class MarkupContent {
    private MarkupKind kind;
    private String value;

    public void setKind(MarkupKind kind) {
        this.kind = kind;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
