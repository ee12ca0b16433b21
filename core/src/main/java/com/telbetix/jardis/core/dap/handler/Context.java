package com.telbetix.jardis.core.dap.handler;

import com.telbetix.jardis.core.dap.model.Event;

import java.io.IOException;
import java.util.Map;

/**
 * The DAP connection as its handler sees it
 */
public interface Context extends com.telbetix.jardis.core.Context {

    /**
     * Sends an event to the client; it can be called from any thread
     */
    void sendEvent(Event<?> event) throws IOException;

    /**
     * @return attributes kept for the whole connection, written and read from several threads
     */
    Map<String, Object> getRequestAttributes();

}
