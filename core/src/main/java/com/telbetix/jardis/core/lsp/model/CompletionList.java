package com.telbetix.jardis.core.lsp.model;

import java.util.ArrayList;
import java.util.List;

public class CompletionList {
    // required on the wire, no caller sets it
    private boolean isIncomplete;
    /**
     * Starts empty, so a list whose items are never set goes out as an empty array.
     */
    private List<CompletionItem> items = new ArrayList<>();

    public void setItems(List<CompletionItem> items) {
        this.items = items;
    }
}
