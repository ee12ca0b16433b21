/*
 * Holds the server-wide settings that a connection's Context returns from getJardisConfiguration:
 * a display name, the handler classes for LSP and DAP, and a free-form settings map.
 */
package com.telbetix.jardis.core;

import com.telbetix.jardis.core.dap.handler.DapHandler;
import com.telbetix.jardis.core.lsp.handler.LspHandler;

import java.util.HashMap;
import java.util.Map;

public class JardisConfiguration {

    private String name = "Jardis";
    /**
     * A Class, not an instance; both handler fields stay null until their setters are called.
     */
    private Class<? extends LspHandler> lspHandler;
    private Class<? extends DapHandler> dapHandler;
    private Map<String, Object> settings = new HashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Class<? extends LspHandler> getLspHandler() {
        return lspHandler;
    }

    public void setLspHandler(Class<? extends LspHandler> lspHandler) {
        this.lspHandler = lspHandler;
    }

    public Class<? extends DapHandler> getDapHandler() {
        return dapHandler;
    }

    public void setDapHandler(Class<? extends DapHandler> dapHandler) {
        this.dapHandler = dapHandler;
    }

    /**
     * Returns the live map, so a caller's puts change the configuration itself.
     */
    public Map<String, Object> getSettings() {
        return settings;
    }

    public void setSettings(Map<String, Object> settings) {
        this.settings = settings;
    }
}
