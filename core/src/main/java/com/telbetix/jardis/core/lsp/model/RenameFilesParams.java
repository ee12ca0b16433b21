/*
 * Holds the file renames. It has no setter, so Gson fills the array when parsing.
 */
package com.telbetix.jardis.core.lsp.model;

public class RenameFilesParams {
    private FileRename[] files;

    public FileRename[] getFiles() {
        return files;
    }
}
