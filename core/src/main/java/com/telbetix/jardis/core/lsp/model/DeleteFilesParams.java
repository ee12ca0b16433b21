/*
 * Files the client deletes or is about to delete, one URI each.
 */
package com.telbetix.jardis.core.lsp.model;

public class DeleteFilesParams {
    private FileDelete[] files;

    public FileDelete[] getFiles() {
        return files;
    }
}
