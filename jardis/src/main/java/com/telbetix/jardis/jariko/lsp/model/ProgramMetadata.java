/*
 * Program document metadata: the program name derived from the URI at construction, plus a map
 * from source id to diagnostics parameters. The map stays null until a caller sets it, and getter
 * and setter share that same reference, with no copy taken.
 */
package com.telbetix.jardis.jariko.lsp.model;

import com.telbetix.jardis.core.lsp.model.PublishDiagnosticsParams;
import com.telbetix.jardis.jariko.commons.JarikoUtils;

import java.net.URI;
import java.util.Map;

public class ProgramMetadata extends DocumentMetadata {
    private Map<String, PublishDiagnosticsParams> sourceIdToPublishDiagnosticsParams;
    private final String name;

    public ProgramMetadata(URI uri) {
        super(uri);
        name = JarikoUtils.extractProgramName(uri);
    }

    @Override
    public String getName() {
        return name;
    }

    public Map<String, PublishDiagnosticsParams> getSourceIdToPublishDiagnosticsParams() {
        return sourceIdToPublishDiagnosticsParams;
    }

    public void setSourceIdToPublishDiagnosticsParams(Map<String, PublishDiagnosticsParams> sourceIdToPublishDiagnosticsParams) {
        this.sourceIdToPublishDiagnosticsParams = sourceIdToPublishDiagnosticsParams;
    }
}
