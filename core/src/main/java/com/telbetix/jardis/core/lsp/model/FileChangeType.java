/*
 * Kinds of watched-file change, with the numbers LSP uses for them: 1 created, 2 changed, 3
 * deleted.
 */
package com.telbetix.jardis.core.lsp.model;

public enum FileChangeType {
    Created(1),
    Changed(2),
    Deleted(3);

    private final int value;

    FileChangeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
