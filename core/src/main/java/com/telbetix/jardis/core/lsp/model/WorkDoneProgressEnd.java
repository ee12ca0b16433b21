/*
 * The end payload of progress reporting. Its kind is fixed to "end", and Gson writes it along with
 * an optional message.
 */
package com.telbetix.jardis.core.lsp.model;

public class WorkDoneProgressEnd {
    private final String kind = "end";
    private String message;

    public String getKind() {
        return kind;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
