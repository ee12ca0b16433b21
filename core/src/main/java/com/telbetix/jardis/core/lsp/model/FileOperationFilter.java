/*
 * Filter of file operations by a path pattern; createServerCapabilities uses one that matches
 * every file.
 */
package com.telbetix.jardis.core.lsp.model;

public class FileOperationFilter {
    private FileOperationPattern pattern;

    public FileOperationPattern getPattern() {
        return pattern;
    }

    public void setPattern(FileOperationPattern pattern) {
        this.pattern = pattern;
    }
}
