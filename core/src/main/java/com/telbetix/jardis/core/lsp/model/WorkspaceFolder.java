/*
 * Holds a folder's URI and name, neither of which can change after construction. DapConnection
 * builds one folder for each comma-separated URI and names it after the URI's last path element.
 */
package com.telbetix.jardis.core.lsp.model;

public class WorkspaceFolder {
    private String uri;
    private String name;

    public WorkspaceFolder() {
    }

    public WorkspaceFolder(String uri, String name) {
        this.uri = uri;
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    // JarikoUtils.validateJardisSession puts the folders in an error message
    @Override
    public String toString() {
        return "WorkspaceFolder{" +
                "uri=" + uri +
                ", name=" + name +
                '}';
    }
}
