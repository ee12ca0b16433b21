/*
 * Operation that creates the file at uri, with optional options.
 */
package com.telbetix.jardis.core.lsp.model;

public class CreateFile {
    /**
     * The constant "create" tags this operation among the other kinds of change in a workspace
     * edit.
     */
    private final String kind = "create";
    private String uri;
    private CreateFileOptions options;

    public void setUri(String uri) {
        this.uri = uri;
    }

    public CreateFileOptions getOptions() {
        return options;
    }

    public void setOptions(CreateFileOptions options) {
        this.options = options;
    }
}
