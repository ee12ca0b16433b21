/*
 * A whole document read from JSON: URI, language id, version and full text. The version is a
 * primitive int, so a missing value reads as 0.
 */
package com.telbetix.jardis.core.lsp.model;

public class TextDocumentItem {
    private String uri;
    private String languageId;
    private int version;
    private String text;

    public String getUri() {
        return uri;
    }

    public String getLanguageId() {
        return languageId;
    }

    public int getVersion() {
        return version;
    }

    public String getText() {
        return text;
    }
}
