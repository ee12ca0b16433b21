package com.telbetix.jardis.endpoint;

import com.telbetix.jardis.core.JardisConfiguration;
import com.telbetix.jardis.core.Message;

import java.io.IOException;

/**
 * Where the editors connect to Jardis
 */
public interface JardisEndPoint {

    /**
     * The settings this endpoint was created with.
     */
    JardisConfiguration getConfiguration();

    /**
     * Begins accepting editor connections; each connection is then served on its own thread.
     */
    void start() throws IOException;

    /**
     * Stops accepting connections and closes the ones already open.
     */
    void shutdown();

    /**
     * Offers the message to the DAP handler of each open connection until one takes it
     *
     * @return true when a handler took it
     */
    boolean dispatchConsumableMessage(Message message);
}
