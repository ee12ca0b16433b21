/*
 * One renamed file, moved from oldUri to newUri.
 */
package com.telbetix.jardis.core.lsp.model;

public class FileRename {
    private String oldUri;
    private String newUri;

    public String getOldUri() {
        return oldUri;
    }

    public String getNewUri() {
        return newUri;
    }
}
