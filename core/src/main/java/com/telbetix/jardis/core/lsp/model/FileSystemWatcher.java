package com.telbetix.jardis.core.lsp.model;

public class FileSystemWatcher {
    private String globPattern;

    public String getGlobPattern() {
        return globPattern;
    }

    public void setGlobPattern(String globPattern) {
        this.globPattern = globPattern;
    }
}
