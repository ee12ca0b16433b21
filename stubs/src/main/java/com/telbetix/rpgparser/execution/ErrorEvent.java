/* Stand-in for jariko's ErrorEvent, written from its callers in Jardis: an error of parsing or running, with where it happened. */
package com.telbetix.rpgparser.execution;

import com.telbetix.rpgparser.parsing.facade.SourceReference;

public class ErrorEvent {

    private final Throwable error;
    private final ErrorEventSource errorEventSource;
    private final SourceReference sourceReference;

    public ErrorEvent(Throwable error, ErrorEventSource errorEventSource, SourceReference sourceReference) {
        this.error = error;
        this.errorEventSource = errorEventSource;
        this.sourceReference = sourceReference;
    }

    public Throwable getError() {
        return error;
    }

    public ErrorEventSource getErrorEventSource() {
        return errorEventSource;
    }

    public SourceReference getSourceReference() {
        return sourceReference;
    }

    @Override
    public String toString() {
        return "ErrorEvent(error=" + error + ", errorEventSource=" + errorEventSource + ", sourceReference="
                + sourceReference + ")";
    }
}
