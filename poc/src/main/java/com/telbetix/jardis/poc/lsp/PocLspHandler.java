/*
 * Answers the LSP initialize request with server capabilities built from the client's parameters,
 * and after initialized starts a server-driven progress demo that shutdown stops. The demo needs
 * the Context that init stored, so init must run before onInitialized.
 */
package com.telbetix.jardis.poc.lsp;

import com.telbetix.jardis.core.lsp.handler.Context;
import com.telbetix.jardis.core.lsp.handler.HandlingRequestError;
import com.telbetix.jardis.core.lsp.handler.LspHandler;
import com.telbetix.jardis.core.lsp.handler.LspHandlersUtils;
import com.telbetix.jardis.core.lsp.model.InitializeParams;
import com.telbetix.jardis.core.lsp.model.InitializeResult;
import com.telbetix.jardis.core.lsp.model.InitializedParams;

/**
 * This class handle the most common LSP initialization messages
 */
public class PocLspHandler implements LspHandler {

    private Context context;
    /**
     * Stays null until onInitialized runs.
     */
    private WorkDoneProgressStartedByServer workDoneProgressStartedByServer;

    @Override
    public void init(Context context) {
        this.context = context;
    }

    public InitializeResult onInitialize(InitializeParams initializeParams) {
        InitializeResult result = new InitializeResult();
        // The client's initialize parameters are passed along so the capabilities can depend on
        // what the client declared.
        result.setCapabilities(LspHandlersUtils.createServerCapabilities(initializeParams));
        return result;
    }

    public void onInitialized(InitializedParams initializedParams) throws HandlingRequestError {
        workDoneProgressStartedByServer = new WorkDoneProgressStartedByServer(context);
    }

    public void onShutdown() {
        // The check covers a shutdown that arrives without a prior initialized notification.
        if (workDoneProgressStartedByServer != null) {
            workDoneProgressStartedByServer.shutdown();
        }
    }

}
