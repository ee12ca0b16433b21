/*
 * Capability flags sent in the initialize reply. Each flag is a Boolean wrapper, so an unset flag
 * stays null, which is distinct from false; DapHandlersUtils sets all four to true.
 */
package com.telbetix.jardis.core.dap.model;

public class Capabilities {
    /**
     * Tells the client it may send configurationDone, which DapHandler.onConfigurationDone
     * answers.
     */
    private Boolean supportsConfigurationDoneRequest;
    private Boolean supportsBreakpointLocationsRequest;
    private Boolean supportsSetVariable;
    /**
     * Lets the client use evaluate for hover values, answered by DapHandler.onEvaluate.
     */
    private Boolean supportsEvaluateForHovers;

    public Boolean getSupportsConfigurationDoneRequest() {
        return supportsConfigurationDoneRequest;
    }

    public void setSupportsConfigurationDoneRequest(Boolean supportsConfigurationDoneRequest) {
        this.supportsConfigurationDoneRequest = supportsConfigurationDoneRequest;
    }

    public Boolean getSupportsBreakpointLocationsRequest() {
        return supportsBreakpointLocationsRequest;
    }

    public void setSupportsBreakpointLocationsRequest(Boolean supportsBreakpointLocationsRequest) {
        this.supportsBreakpointLocationsRequest = supportsBreakpointLocationsRequest;
    }

    public Boolean getSupportsSetVariable() {
        return supportsSetVariable;
    }

    public void setSupportsSetVariable(Boolean supportsSetVariable) {
        this.supportsSetVariable = supportsSetVariable;
    }

    public Boolean getSupportsEvaluateForHovers() {
        return supportsEvaluateForHovers;
    }

    public void setSupportsEvaluateForHovers(Boolean supportsEvaluateForHovers) {
        this.supportsEvaluateForHovers = supportsEvaluateForHovers;
    }
}
