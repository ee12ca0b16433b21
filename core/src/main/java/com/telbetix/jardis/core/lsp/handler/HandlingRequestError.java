package com.telbetix.jardis.core.lsp.handler;

/**
 * A request that cannot be handled: the client gets an error response with its message
 */
public class HandlingRequestError extends Exception {

    public HandlingRequestError(String message) {
        super(message);
    }

    /**
     * Some exceptions carry a null message, so toString() keeps the error response from having no
     * message.
     */
    public HandlingRequestError(Throwable cause) {
        super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }
}
