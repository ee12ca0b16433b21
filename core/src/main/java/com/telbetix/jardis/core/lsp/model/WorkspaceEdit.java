/*
 * Groups lists of TextEdits under String keys. Gson writes the map as a JSON object with one
 * member per key.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;
import java.util.Map;

public class WorkspaceEdit {
    private Map<String, List<TextEdit>> changes;

    public void setChanges(Map<String, List<TextEdit>> changes) {
        this.changes = changes;
    }
}
