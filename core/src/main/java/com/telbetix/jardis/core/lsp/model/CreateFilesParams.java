/*
 * Files the client creates or is about to create, one URI each.
 */
package com.telbetix.jardis.core.lsp.model;

public class CreateFilesParams {
    private FileCreate[] files;

    public FileCreate[] getFiles() {
        return files;
    }
}
