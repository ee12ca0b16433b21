package com.telbetix.jardis.core.lsp.model;

public class FileOperationPattern {
    private String glob;

    public String getGlob() {
        return glob;
    }

    public void setGlob(String glob) {
        this.glob = glob;
    }
}
