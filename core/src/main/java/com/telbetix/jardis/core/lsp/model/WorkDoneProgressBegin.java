/*
 * The begin payload of progress reporting, with a title, a cancellable flag, a message and a
 * percentage.
 */
package com.telbetix.jardis.core.lsp.model;

public class WorkDoneProgressBegin {
    /**
     * This is a final instance field with an initializer, so every instance carries "begin" and
     * Gson writes it. The other fields stay null, and out of the JSON, until they are set.
     */
    private final String kind = "begin";
    private String title;
    private Boolean cancellable;
    private String message;
    private Integer percentage;

    public String getKind() {
        return kind;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean getCancellable() {
        return cancellable;
    }

    public void setCancellable(Boolean cancellable) {
        this.cancellable = cancellable;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getPercentage() {
        return percentage;
    }

    public void setPercentage(Integer percentage) {
        this.percentage = percentage;
    }
}
