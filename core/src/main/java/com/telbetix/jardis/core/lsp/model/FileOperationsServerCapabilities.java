/*
 * File operations the server asks to hear about after they happen: creation, rename and deletion,
 * each with its own filter options. createServerCapabilities gives all three the same options
 * object, which matches every file.
 */
package com.telbetix.jardis.core.lsp.model;

public class FileOperationsServerCapabilities {
    private FileOperationRegistrationOptions didCreate;
    private FileOperationRegistrationOptions didRename;
    private FileOperationRegistrationOptions didDelete;

    public FileOperationRegistrationOptions getDidCreate() {
        return didCreate;
    }

    public void setDidCreate(FileOperationRegistrationOptions didCreate) {
        this.didCreate = didCreate;
    }

    public FileOperationRegistrationOptions getDidRename() {
        return didRename;
    }

    public void setDidRename(FileOperationRegistrationOptions didRename) {
        this.didRename = didRename;
    }

    public FileOperationRegistrationOptions getDidDelete() {
        return didDelete;
    }

    public void setDidDelete(FileOperationRegistrationOptions didDelete) {
        this.didDelete = didDelete;
    }
}
