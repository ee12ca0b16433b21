/*
 * Generic DAP response envelope, with the type fixed to response and the body typed by T.
 * Subclasses pass a fresh body to the one-argument constructor, while Void replies use the empty
 * constructor and keep body null.
 */
package com.telbetix.jardis.core.dap.model;

import com.google.gson.annotations.SerializedName;

public class Response<T> {
    private int seq;
    private final String type = "response";
    /**
     * Gson writes this field under the wire name request_seq; it ties the reply to the seq of its
     * request.
     */
    @SerializedName("request_seq")
    private int requestSeq;
    private String command;
    /**
     * Starts true, so a reply counts as successful unless setSuccess(false) is called.
     */
    private boolean success = true;
    private String message;
    private T body;

    public Response() {
    }

    public Response(T body) {
        this.body = body;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getType() {
        return type;
    }

    public int getRequestSeq() {
        return requestSeq;
    }

    public void setRequestSeq(int requestSeq) {
        this.requestSeq = requestSeq;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }
}
