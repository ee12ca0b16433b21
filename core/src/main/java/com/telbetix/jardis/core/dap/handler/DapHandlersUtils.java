package com.telbetix.jardis.core.dap.handler;

import com.telbetix.jardis.core.dap.model.Capabilities;
import com.telbetix.jardis.core.dap.model.InitializeRequestArguments;
import com.telbetix.jardis.core.dap.model.InitializeResponse;

public class DapHandlersUtils {

    /**
     * @return the capabilities that the handlers serve: configuration done, breakpoint locations, set variable
     * and evaluate for hovers
     */
    public static InitializeResponse createInitializeResponse(InitializeRequestArguments arguments, Context context) {
        // Capabilities left unset stay null, and Gson leaves them out by default, so clients take
        // them as unsupported.
        InitializeResponse response = new InitializeResponse();
        Capabilities capabilities = response.getBody();
        capabilities.setSupportsConfigurationDoneRequest(true);
        capabilities.setSupportsBreakpointLocationsRequest(true);
        capabilities.setSupportsSetVariable(true);
        capabilities.setSupportsEvaluateForHovers(true);
        return response;
    }
}
