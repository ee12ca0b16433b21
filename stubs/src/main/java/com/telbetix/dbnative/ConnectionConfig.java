/* Stand-in for the DB access library's ConnectionConfig, written from its callers in Jardis: the settings of one DB connection, only shown, never used to connect. */
package com.telbetix.dbnative;

import java.util.Map;

public class ConnectionConfig {

    private final String fileName;
    private final String url;
    private final Map<String, String> properties;

    public ConnectionConfig(String fileName, String url, Map<String, String> properties) {
        this.fileName = fileName;
        this.url = url;
        this.properties = properties;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
