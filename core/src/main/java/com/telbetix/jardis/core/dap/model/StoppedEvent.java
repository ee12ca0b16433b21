/*
 * Stopped event whose constructor creates an empty body, ready for its setters.
 */
package com.telbetix.jardis.core.dap.model;

public class StoppedEvent extends Event<StoppedEventBody> {

    public StoppedEvent() {
        super("stopped", new StoppedEventBody());
    }
}
