/*
 * Filters for one file operation; a file qualifies when it matches any filter in the list.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class FileOperationRegistrationOptions {
    private List<FileOperationFilter> filters;

    public List<FileOperationFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<FileOperationFilter> filters) {
        this.filters = filters;
    }
}
