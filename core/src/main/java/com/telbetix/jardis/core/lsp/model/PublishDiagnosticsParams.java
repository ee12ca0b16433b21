/*
 * Carries the diagnostics for one document URI. The list is kept by reference, so later changes to
 * it through getDiagnostics or the caller show here.
 */
package com.telbetix.jardis.core.lsp.model;

import java.util.List;

public class PublishDiagnosticsParams {
    private String uri;
    private List<Diagnostic> diagnostics;

    public void setUri(String uri) {
        this.uri = uri;
    }

    public List<Diagnostic> getDiagnostics() {
        return diagnostics;
    }

    public void setDiagnostics(List<Diagnostic> diagnostics) {
        this.diagnostics = diagnostics;
    }
}
