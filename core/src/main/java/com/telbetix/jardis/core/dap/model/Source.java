/*
 * Describes a source in both directions: BreakpointLocationsArguments, SetBreakpointsArguments and
 * SourceArguments receive it, while Breakpoint, StackFrame and OutputEvent send it. Every field is
 * a reference type, so an unset one stays null instead of defaulting to 0 or false.
 */
package com.telbetix.jardis.core.dap.model;

import java.util.List;

public class Source {
    private String name;
    private String path;
    /**
     * In DAP, a positive sourceReference means the content must be fetched with a source request,
     * which DapHandler.onSource answers; null or 0 means the path is used.
     */
    private Integer sourceReference;
    private String presentationHint;
    private String origin;
    /**
     * Nested sources related to this one, each itself a Source.
     */
    private List<Source> sources;
    private Object adapterData;
    private List<Object> checksums;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer getSourceReference() {
        return sourceReference;
    }

    public void setSourceReference(Integer sourceReference) {
        this.sourceReference = sourceReference;
    }

    public String getPresentationHint() {
        return presentationHint;
    }

    public void setPresentationHint(String presentationHint) {
        this.presentationHint = presentationHint;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public List<Source> getSources() {
        return sources;
    }

    public void setSources(List<Source> sources) {
        this.sources = sources;
    }

    public Object getAdapterData() {
        return adapterData;
    }

    public void setAdapterData(Object adapterData) {
        this.adapterData = adapterData;
    }

    public List<Object> getChecksums() {
        return checksums;
    }

    public void setChecksums(List<Object> checksums) {
        this.checksums = checksums;
    }
}
