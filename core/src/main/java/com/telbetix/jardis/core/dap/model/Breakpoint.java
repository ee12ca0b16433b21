/*
 * One breakpoint reported back: whether it was verified, plus an optional source and line that
 * stay null unless set.
 */
package com.telbetix.jardis.core.dap.model;

public class Breakpoint {
    private boolean verified;
    private Source source;
    private Integer line;

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public void setLine(Integer line) {
        this.line = line;
    }
}
