/*
 * One created file, known only by its URI.
 */
package com.telbetix.jardis.core.lsp.model;

public class FileCreate {
    private String uri;

    public String getUri() {
        return uri;
    }
}
