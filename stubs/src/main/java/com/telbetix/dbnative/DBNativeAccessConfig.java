/* Stand-in for the DB access library's DBNativeAccessConfig, written from its callers in Jardis: the list of DB connections a reload configuration carries; nothing connects anywhere. */
package com.telbetix.dbnative;

import java.util.List;

public class DBNativeAccessConfig {

    private final List<ConnectionConfig> connectionsConfig;

    public DBNativeAccessConfig(List<ConnectionConfig> connectionsConfig) {
        this.connectionsConfig = connectionsConfig;
    }

    public List<ConnectionConfig> getConnectionsConfig() {
        return connectionsConfig;
    }
}
