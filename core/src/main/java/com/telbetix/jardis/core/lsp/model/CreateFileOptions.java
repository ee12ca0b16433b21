/*
 * Options for creating a file: whether an existing file is overwritten or the creation is skipped.
 * Both are Booleans and can stay unset.
 */
package com.telbetix.jardis.core.lsp.model;

public class CreateFileOptions {
    private Boolean overwrite;
    private Boolean ignoreIfExists;

    public void setOverwrite(Boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setIgnoreIfExists(Boolean ignoreIfExists) {
        this.ignoreIfExists = ignoreIfExists;
    }
}
