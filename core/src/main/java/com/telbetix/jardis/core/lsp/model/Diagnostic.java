/*
 * Problem reported in a document: where it is, how severe it is, which tool found it, and what it
 * says.
 */
package com.telbetix.jardis.core.lsp.model;

public class Diagnostic {
    private Range range;
    /**
     * As a primitive int, an unset severity is 0 rather than absent; LSP severities run from 1,
     * error, to 4, hint.
     */
    private int severity;
    private String source;
    private String message;

    public void setRange(Range range) {
        this.range = range;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
