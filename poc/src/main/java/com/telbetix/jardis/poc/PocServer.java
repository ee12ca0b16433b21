/*
 * Starts a server whose configuration names PocLspHandler and PocDapHandler as its LSP and DAP
 * handlers.
 */
package com.telbetix.jardis.poc;

import com.telbetix.jardis.endpoint.JardisServer;
import com.telbetix.jardis.endpoint.JardisServerConfiguration;
import com.telbetix.jardis.poc.dap.PocDapHandler;
import com.telbetix.jardis.poc.lsp.PocLspHandler;

import java.io.IOException;

public class PocServer {

    public static void main(String[] args) throws IOException {
        JardisServerConfiguration jardisServerConfiguration = new JardisServerConfiguration();
        // Handlers are given as Class objects, not instances.
        jardisServerConfiguration.setLspHandler(PocLspHandler.class);
        jardisServerConfiguration.setDapHandler(PocDapHandler.class);
        JardisServer jardisServer = new JardisServer(jardisServerConfiguration);
        // Any IOException from building or starting the server propagates out of main.
        jardisServer.start();
    }

}
