/*
 * Terminated event with a Void body, sending only the event name.
 */
package com.telbetix.jardis.core.dap.model;

public class TerminatedEvent extends Event<Void> {

    public TerminatedEvent() {
        super("terminated");
    }
}
