/*
 * Options for watching files: one watcher per glob, as createRegistrationParams builds them for
 * each language.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class DidChangeWatchedFilesRegistrationOptions {
    private List<FileSystemWatcher> watchers;

    public List<FileSystemWatcher> getWatchers() {
        return watchers;
    }

    public void setWatchers(List<FileSystemWatcher> watchers) {
        this.watchers = watchers;
    }
}
