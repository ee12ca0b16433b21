/*
 * A message to show, with its MessageType. The type goes out as a number, so Error is written as
 * 1.
 */
package com.telbetix.jardis.core.lsp.model;

public class ShowMessageParams {
    private MessageType type;
    private String message;

    public void setType(MessageType type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
