/*
 * Workspace folder flags, one for support and one for change notifications. Both are boxed
 * Booleans, so an unset flag is null and Gson leaves it out of the JSON.
 */
package com.telbetix.jardis.core.lsp.model;

public class WorkspaceFoldersServerCapabilities {
    private Boolean supported;
    private Boolean changeNotifications;

    public Boolean getSupported() {
        return supported;
    }

    public void setSupported(Boolean supported) {
        this.supported = supported;
    }

    public Boolean getChangeNotifications() {
        return changeNotifications;
    }

    public void setChangeNotifications(Boolean changeNotifications) {
        this.changeNotifications = changeNotifications;
    }
}
