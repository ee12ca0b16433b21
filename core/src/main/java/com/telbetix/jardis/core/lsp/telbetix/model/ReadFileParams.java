/*
 * Parameters of a file read: just a URI, which Gson fills when parsing.
 */
package com.telbetix.jardis.core.lsp.telbetix.model;

public class ReadFileParams {
    private String uri;

    public String getUri() {
        return uri;
    }
}
