/*
 * The report payload, with kind fixed to "report", a message and a percentage. Both are boxed and
 * left out of the JSON while null, so a report can carry either one alone.
 */
package com.telbetix.jardis.core.lsp.model;

public class WorkDoneProgressReport {
    private final String kind = "report";
    private String message;
    private Integer percentage;

    public String getKind() {
        return kind;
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
