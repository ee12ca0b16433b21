/*
 * One deleted file, known only by its URI.
 */
package com.telbetix.jardis.core.lsp.model;

public class FileDelete {
    private String uri;

    public String getUri() {
        return uri;
    }
}
