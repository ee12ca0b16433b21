package com.telbetix.jardis.poc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telbetix.jardis.endpoint.JardisTestClient;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PocServerTest {

    private static int port;

    @BeforeAll
    static void startServer() throws IOException {
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so the
        // server can take that port.
        try (ServerSocket freePort = new ServerSocket(0)) {
            port = freePort.getLocalPort();
        }
        // The server is started once for all tests, and each test opens its own client on this
        // port.
        System.setProperty("jardis.port", String.valueOf(port));
        PocServer.main(new String[0]);
    }

    @Test
    void progressStartedByTheServerAfterInitialized() throws IOException {
        try (JardisTestClient client = new JardisTestClient(port)) {
            JsonObject capabilities = client.request("initialize", "{\"processId\": 1, \"capabilities\": {}}")
                    .getAsJsonObject("result").getAsJsonObject("capabilities");
            // In LSP, sync kind 2 means incremental: the client sends only the changed ranges of a
            // document.
            assertEquals(2, capabilities.getAsJsonObject("textDocumentSync").get("change").getAsInt());
            client.notify("initialized", "{}");

            // After initialized, the server creates a progress token and then sends begin, reports
            // for 1 to 100 percent in order, and end, all under that token.
            String token = client.awaitMethod("window/workDoneProgress/create").getAsJsonObject("params").get("token").getAsString();
            JsonObject begin = client.awaitMethod("$/progress").getAsJsonObject("params");
            assertEquals(token, begin.get("token").getAsString());
            assertEquals("begin", begin.getAsJsonObject("value").get("kind").getAsString());
            for (int i = 1; i <= 100; i++) {
                JsonObject report = client.awaitMethod("$/progress").getAsJsonObject("params").getAsJsonObject("value");
                assertEquals("report", report.get("kind").getAsString());
                assertEquals(i, report.get("percentage").getAsInt());
            }
            assertEquals("end", client.awaitMethod("$/progress").getAsJsonObject("params").getAsJsonObject("value").get("kind").getAsString());
            assertTrue(client.request("shutdown", null).has("result"));
        }
    }

    @Test
    void debuggingStopsAtEachStatementAndAtBreakpoints(@TempDir Path dir) throws IOException {
        Path program = Files.writeString(dir.resolve("program.txt"), "var x = 1\n\ny = x + 2\nz = y - x\n");
        try (JardisTestClient client = new JardisTestClient(port)) {
            assertTrue(client.dap("initialize", "{\"adapterID\": \"poc\"}").get("success").getAsBoolean());
            client.awaitEvent("initialized");
            // Backslashes are doubled so that Windows paths stay valid inside the JSON string.
            client.dap("launch", "{\"program\": \"" + program.toString().replace("\\", "\\\\") + "\"}");
            assertEquals("entry", stopped(client));
            assertEquals(1, currentLine(client));

            JsonArray breakpoints = client.dap("setBreakpoints", "{\"source\": {\"path\": \"" + program.toString().replace("\\", "\\\\") + "\"},"
                    + " \"breakpoints\": [{\"line\": 2}, {\"line\": 4}]}").getAsJsonObject("body").getAsJsonArray("breakpoints");
            assertFalse(breakpoints.get(0).getAsJsonObject().get("verified").getAsBoolean());
            assertTrue(breakpoints.get(1).getAsJsonObject().get("verified").getAsBoolean());
            assertEquals(1, client.dap("threads", null).getAsJsonObject("body").getAsJsonArray("threads").size());

            // The debuggee has a single thread, with id 1.
            client.dap("next", "{\"threadId\": 1}");
            // Output lines end in CRLF.
            assertEquals("Executing: var x = 1\r\n", client.awaitEvent("output").getAsJsonObject("body").get("output").getAsString());
            assertEquals("step", stopped(client));
            assertEquals(3, currentLine(client));

            client.dap("continue", "{\"threadId\": 1}");
            stopped(client);
            assertEquals(4, currentLine(client));

            // Stepping past the last statement ends the run.
            client.dap("stepIn", "{\"threadId\": 1}");
            client.awaitEvent("terminated");
        }
    }

    @Test
    void disconnectWhilePausedEndsTheRun(@TempDir Path dir) throws IOException {
        Path program = Files.writeString(dir.resolve("program.txt"), "var x = 1\ny = x + 2\n");
        try (JardisTestClient client = new JardisTestClient(port)) {
            client.dap("launch", "{\"program\": \"" + program.toString().replace("\\", "\\\\") + "\"}");
            assertEquals("entry", stopped(client));
            assertTrue(client.dap("disconnect", "{}").get("success").getAsBoolean());
            client.awaitEvent("terminated");
        }
    }

    @Test
    void unservedRequestsAndFailingHandlersAnswerErrors() throws IOException {
        // One port serves both protocols: one client speaks LSP and the other speaks DAP.
        try (JardisTestClient lsp = new JardisTestClient(port); JardisTestClient dap = new JardisTestClient(port)) {
            lsp.request("initialize", "{\"processId\": 1, \"capabilities\": {}}");
            // -32601 is the JSON-RPC code for a method that is not found.
            assertEquals(-32601, lsp.request("textDocument/completion", "{}").getAsJsonObject("error").get("code").getAsInt());

            // A handler that fails answers with success false and carries its exception's message.
            JsonObject attach = dap.dap("attach", "{}");
            assertFalse(attach.get("success").getAsBoolean());
            assertEquals("Not supported yet.", attach.get("message").getAsString());
        }
    }

    private static String stopped(JardisTestClient client) {
        return client.awaitEvent("stopped").getAsJsonObject("body").get("reason").getAsString();
    }

    /**
     * The stopped thread's current position is the top frame, at index 0.
     */
    private static int currentLine(JardisTestClient client) throws IOException {
        return client.dap("stackTrace", "{\"threadId\": 1}").getAsJsonObject("body").getAsJsonArray("stackFrames")
                .get(0).getAsJsonObject().get("line").getAsInt();
    }
}
