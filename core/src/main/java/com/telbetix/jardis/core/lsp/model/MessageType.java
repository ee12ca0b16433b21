/*
 * Message severities, which the connection's adapter sends as numbers from Error as 1 through Log
 * as 4.
 */
package com.telbetix.jardis.core.lsp.model;

public enum MessageType {
    Error(1),
    Warning(2),
    Info(3),
    Log(4);

    private final int value;

    MessageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
