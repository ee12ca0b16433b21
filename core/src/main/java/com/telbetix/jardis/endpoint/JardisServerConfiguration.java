/*
 * Server settings that add to the shared configuration the port to listen on, read from the
 * jardis.port system property and defaulting to 9091.
 */
package com.telbetix.jardis.endpoint;

import com.telbetix.jardis.core.JardisConfiguration;

public class JardisServerConfiguration extends JardisConfiguration {

    public static final String PORT_PROPERTY_NAME = "jardis.port";

    // 0 takes any free port
    private int port = Integer.getInteger(PORT_PROPERTY_NAME, 9091);

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
