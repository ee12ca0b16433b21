/*
 * Batch of watched-file events; one notification may report several files.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class DidChangeWatchedFilesParams {
    private List<FileEvent> changes;

    public List<FileEvent> getChanges() {
        return changes;
    }
}
