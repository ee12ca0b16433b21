/*
 * Generic DAP event envelope. The type is fixed to event and the event name is fixed at
 * construction, while seq is set afterwards and the body is optional and may stay null.
 */
package com.telbetix.jardis.core.dap.model;

public class Event<T> {
    private int seq;
    private final String type = "event";
    private final String event;
    private T body;

    public Event(String event) {
        this.event = event;
    }

    public Event(String event, T body) {
        this.event = event;
        this.body = body;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getEvent() {
        return event;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }
}
