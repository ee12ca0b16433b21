/*
 * End-to-end tests of the debug adapter. A Jardis server is started once over a temporary
 * workspace, and each test drives it with DAP requests through a JardisTestClient and waits for
 * its events. Helpers wrap the usual sequences. launch sends initialize and launch, and stoppedAt
 * adds one breakpoint, sends configurationDone and waits for the stop. body asserts that a
 * response succeeded before returning its body. The expected lines, values and outputs depend on
 * the sources that TestWorkspace writes into the workspace.
 */
package com.telbetix.jardis.jariko;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telbetix.jardis.core.JardisConsts;
import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.endpoint.JardisTestClient;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;
import com.telbetix.jardis.jariko.endpoint.Jardis;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import kotlin.Unit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telbetix.jardis.endpoint.JardisTestClient.string;
import static com.telbetix.jardis.jariko.TestWorkspace.uri;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JarikoDapTest {

    /**
     * Because the field is static, JUnit creates this folder once for the whole class.
     */
    @TempDir
    static Path dir;
    static Path workspace;
    static Path rpg;
    static Path hello;
    static int port;

    @BeforeAll
    static void startJardis() throws Exception {
        // TestWorkspace.start returns the port that the server listens on.
        port = TestWorkspace.start(dir);
        workspace = dir.resolve("workspace");
        rpg = workspace.resolve("QRPGLESRC");
        hello = rpg.resolve("HELLO.rpgle");
    }

    /**
     * When success is false, the whole response becomes the failure message, so the adapter's
     * reason shows up in the report.
     */
    private static JsonObject body(JsonObject response) {
        assertTrue(response.get("success").getAsBoolean(), response.toString());
        return response.getAsJsonObject("body");
    }

    /**
     * program is an Object so that either a Path or a jar: string can be passed. A non-empty
     * arguments string must start with a comma, because it is spliced after the last property, for
     * example ", \"noDebug\": true".
     */
    private static JardisTestClient launch(Object program, String arguments) throws IOException {
        JardisTestClient client = new JardisTestClient(port);
        body(client.dap("initialize", "{\"adapterID\": \"jardis\"}"));
        client.awaitEvent("initialized");
        assertTrue(client.dap("launch", "{\"program\": \"" + program + "\", \"user\": \"u\", \"osUser\": \"u\", \"workspaceFolders\": \""
                + uri(workspace) + "\"" + arguments + "}").get("success").getAsBoolean());
        return client;
    }

    /**
     * This always launches HELLO, so path has to be HELLO or a source that HELLO reaches, such as
     * OTHER.rpgle through its call.
     */
    private static JardisTestClient stoppedAt(Path path, int line) throws IOException {
        JardisTestClient client = launch(hello, "");
        setBreakpoints(client, path, line);
        body(client.dap("configurationDone", "{}"));
        stopped(client);
        return client;
    }

    /**
     * Sending no lines sends an empty array, which clears the breakpoints of that file. The
     * returned breakpoints follow the order of lines.
     */
    private static JsonArray setBreakpoints(JardisTestClient client, Object path, int... lines) throws IOException {
        JsonArray breakpoints = new JsonArray();
        for (int line : lines) {
            breakpoints.add(JardisTestClient.json("{\"line\": " + line + "}"));
        }
        return body(client.dap("setBreakpoints", "{\"source\": {\"path\": \"" + path + "\"}, \"breakpoints\": " + breakpoints + "}"))
                .getAsJsonArray("breakpoints");
    }

    /**
     * Returns the reason of the next stopped event, such as breakpoint, step or entry.
     */
    private static String stopped(JardisTestClient client) {
        return client.awaitEvent("stopped").getAsJsonObject("body").get("reason").getAsString();
    }

    /**
     * Every request uses thread 1, the only thread that the adapter reports.
     */
    private static JsonArray frames(JardisTestClient client) throws IOException {
        return body(client.dap("stackTrace", "{\"threadId\": 1}")).getAsJsonArray("stackFrames");
    }

    private static JsonObject frame(JardisTestClient client, int index) throws IOException {
        return frames(client).get(index).getAsJsonObject();
    }

    private static JsonArray variables(JardisTestClient client, int reference) throws IOException {
        return body(client.dap("variables", "{\"variablesReference\": " + reference + "}")).getAsJsonArray("variables");
    }

    /**
     * Linear search that returns the first variable with that exact name, and fails listing every
     * variable when there is none.
     */
    private static JsonObject variable(JsonArray variables, String name) {
        for (int i = 0; i < variables.size(); i++) {
            if (variables.get(i).getAsJsonObject().get("name").getAsString().equals(name)) {
                return variables.get(i).getAsJsonObject();
            }
        }
        throw new AssertionError(name + " not in " + variables);
    }

    private static String evaluate(JardisTestClient client, int frameId, String expression) throws IOException {
        return string(body(client.dap("evaluate", "{\"expression\": \"" + expression + "\", \"frameId\": " + frameId + "}")), "result");
    }

    /**
     * Each call consumes the next output event, so outputs have to be awaited in the order the
     * program writes them.
     */
    private static String output(JardisTestClient client) {
        return client.awaitEvent("output").getAsJsonObject("body").get("output").getAsString();
    }

    /**
     * Sends a stepping command for thread 1 and checks only that it was accepted; the resulting
     * stop arrives later as an event.
     */
    private static void next(JardisTestClient client, String command) throws IOException {
        body(client.dap(command, "{\"threadId\": 1}"));
    }

    @Test
    void launchStopsAtBreakpointsOfProgramsAndCopies() throws IOException {
        try (JardisTestClient client = launch(hello, "")) {
            // the copy's breakpoint first: it is checked against the launched program
            assertTrue(setBreakpoints(client, rpg.resolve("QILEGEN/COPY1.rpgle"), 2).get(0).getAsJsonObject().get("verified").getAsBoolean());
            JsonArray breakpoints = setBreakpoints(client, hello, 1, 12);
            assertFalse(breakpoints.get(0).getAsJsonObject().get("verified").getAsBoolean());
            assertTrue(breakpoints.get(1).getAsJsonObject().get("verified").getAsBoolean());
            assertEquals("[{\"line\":12}]", body(client.dap("breakpointLocations", "{\"source\": {\"path\": \"" + hello + "\"}, \"line\": 1}"))
                    .getAsJsonArray("breakpoints").toString());
            body(client.dap("configurationDone", "{}"));

            assertEquals("breakpoint", stopped(client));
            assertEquals(2, frame(client, 0).get("line").getAsInt());
            next(client, "continue");
            assertEquals("FROMCOPY\r\n", output(client));
            assertEquals("breakpoint", stopped(client));
            assertEquals(12, frame(client, 0).get("line").getAsInt());
            // breakpoints all removed from a file stop no more
            setBreakpoints(client, hello, 13);
            setBreakpoints(client, hello);
            next(client, "continue");
            assertEquals("JOHN\r\n", output(client));
            assertEquals("4\r\n", output(client));
            assertEquals("IN OTHER\r\n", output(client));
            assertEquals("Hi I am a DOPED program\r\n", output(client));
            // The final message comes without a line ending, unlike the displayed lines.
            assertEquals("Program executed successfully", output(client));
            client.awaitEvent("terminated");
        }
    }

    @Test
    void inspectFramesScopesAndVariables() throws IOException {
        try (JardisTestClient client = stoppedAt(hello, 19)) {
            assertEquals(1, body(client.dap("threads", null)).getAsJsonArray("threads").size());
            JsonArray frames = frames(client);
            assertEquals("HELLO.PROC1", frames.get(0).getAsJsonObject().get("name").getAsString());
            assertEquals(19, frames.get(0).getAsJsonObject().get("line").getAsInt());
            assertEquals("HELLO", frames.get(1).getAsJsonObject().get("name").getAsString());
            assertEquals(13, frames.get(1).getAsJsonObject().get("line").getAsInt());
            assertEquals(hello.toString(), frames.get(1).getAsJsonObject().getAsJsonObject("source").get("path").getAsString());

            // There are two scopes: first the procedure's locals, then the program's variables.
            JsonArray scopes = body(client.dap("scopes", "{\"frameId\": " + frames.get(0).getAsJsonObject().get("id") + "}")).getAsJsonArray("scopes");
            assertEquals(2, scopes.size());
            assertEquals("2", variable(variables(client, scopes.get(0).getAsJsonObject().get("variablesReference").getAsInt()), "INCR")
                    .get("value").getAsString());
            JsonArray program = variables(client, scopes.get(1).getAsJsonObject().get("variablesReference").getAsInt());
            assertEquals("4", variable(program, "COUNT").get("value").getAsString());
            // An array carries its own variablesReference, and its elements are named by index in
            // parentheses, so the second element is (2).
            JsonArray array = variables(client, variable(program, "ARR").get("variablesReference").getAsInt());
            assertEquals("(2)", array.get(1).getAsJsonObject().get("name").getAsString());
            assertEquals("7", array.get(1).getAsJsonObject().get("value").getAsString());
            // A character field is shown padded with blanks to its length, here 10.
            assertEquals("FROMCOPY  ", variable(variables(client, variable(program, "DS1").get("variablesReference").getAsInt()), "FIELD1")
                    .get("value").getAsString());
            next(client, "continue");
            client.awaitEvent("terminated");
        }
    }

    @Test
    void stepIntoCopiesAndProceduresAndBack() throws IOException {
        try (JardisTestClient client = launch(hello, "")) {
            setBreakpoints(client, hello, 13);
            setBreakpoints(client, rpg.resolve("QILEGEN/COPY1.rpgle"), 2);
            client.dap("configurationDone", "{}");
            stopped(client);
            // While the program stops inside a copy, the top frame is named after the copy's
            // library and member.
            assertEquals("QILEGEN,COPY1", frame(client, 0).get("name").getAsString());
            next(client, "next");
            assertEquals("step", stopped(client));
            JsonArray frames = frames(client);
            assertEquals(1, frames.size());
            // After a step out of the copy, the stack holds only the program frame.
            assertEquals(9, frames.get(0).getAsJsonObject().get("line").getAsInt());
            next(client, "continue");
            assertEquals("breakpoint", stopped(client));
            // stepIn on the procedure call stops with reason entry at PROC1's first line, 19.
            next(client, "stepIn");
            assertEquals("entry", stopped(client));
            assertEquals(19, frame(client, 0).get("line").getAsInt());
            next(client, "next");
            stopped(client);
            assertEquals(20, frame(client, 0).get("line").getAsInt());
            next(client, "next");
            stopped(client);
            frames = frames(client);
            assertEquals(1, frames.size());
            // Stepping past the procedure's last line returns to the caller, on the line after the
            // call, with one frame left.
            assertEquals(14, frames.get(0).getAsJsonObject().get("line").getAsInt());
            next(client, "continue");
            client.awaitEvent("terminated");
        }
    }

    @Test
    void evaluateVariablesSubfieldsElementsAndIndicators() throws IOException {
        try (JardisTestClient client = stoppedAt(hello, 19)) {
            int procedure = frame(client, 0).get("id").getAsInt();
            // a name beginning with IN is a variable, not an indicator
            assertEquals("2", evaluate(client, procedure, "INCR"));
            // what the procedure does not hold is taken from its program
            assertEquals("4", evaluate(client, procedure, "COUNT"));
            assertEquals("0", evaluate(client, procedure, "DS2.CODE"));
            assertEquals("FROMCOPY  ", evaluate(client, procedure, "FIELD1"));
            assertEquals("7", evaluate(client, procedure, "ARR(2)"));
            // Indicator 50 can be read as *IN50, as IN50 or as the element IN(50).
            assertEquals("1", evaluate(client, procedure, "*IN50"));
            assertEquals("1", evaluate(client, procedure, "IN50"));
            assertEquals("1", evaluate(client, procedure, "IN(50)"));
            // get src on the program frame returns the program's source text, which includes the
            // call of PROC1.
            assertTrue(evaluate(client, frame(client, 1).get("id").getAsInt(), "get src").contains("CALLP     PROC1"));
            next(client, "continue");
            client.awaitEvent("terminated");
        }
    }

    @Test
    void setVariablesOfTheRunningProgram() throws IOException {
        try (JardisTestClient client = stoppedAt(hello, 12)) {
            int program = frame(client, 0).get("id").getAsInt();
            int ds2 = variable(variables(client, program), "DS2").get("variablesReference").getAsInt();
            // setVariable answers with the stored value, padded to the field's length of 10.
            assertEquals("BOB       ", string(body(client.dap("setVariable",
                    "{\"variablesReference\": " + program + ", \"name\": \"NAME\", \"value\": \"BOB\"}")), "value"));
            assertEquals("12", string(body(client.dap("setVariable",
                    "{\"variablesReference\": " + ds2 + ", \"name\": \"CODE\", \"value\": \"12\"}")), "value"));
            // the variables are read again at the next stack trace
            frames(client);
            assertEquals("12", evaluate(client, program, "DS2.CODE"));
            assertEquals("FROMCOPY\r\n", output(client));
            next(client, "continue");
            // The program displays the name set while it was stopped, which shows that the change
            // reached the running program.
            assertEquals("BOB\r\n", output(client));
            client.awaitEvent("terminated");
        }
    }

    @Test
    void callsOfRpgAndJavaPrograms() throws IOException {
        try (JardisTestClient client = stoppedAt(rpg.resolve("OTHER.rpgle"), 1)) {
            JsonArray frames = frames(client);
            assertEquals("OTHER", frames.get(0).getAsJsonObject().get("name").getAsString());
            assertEquals(14, frames.get(1).getAsJsonObject().get("line").getAsInt());
            next(client, "continue");
            // The Java program's output is matched by content, wherever it falls among the
            // messages.
            client.await(message -> message.toString().contains("Hi I am a DOPED program"));
            client.awaitEvent("terminated");
        }
    }

    @Test
    void errorsGoToStderr() throws IOException {
        try (JardisTestClient client = launch(rpg.resolve("BAD.rpgle"), "")) {
            // A program that does not parse sends a start group, then each error on stderr with
            // its path, line and column, then an end group, and terminates without
            // configurationDone.
            JsonObject start = client.awaitEvent("output").getAsJsonObject("body");
            assertEquals("start", start.get("group").getAsString());
            JsonObject error = client.awaitEvent("output").getAsJsonObject("body");
            assertEquals("stderr", error.get("category").getAsString());
            assertEquals(rpg.resolve("BAD.rpgle").toString(), error.getAsJsonObject("source").get("path").getAsString());
            assertEquals(2, error.get("line").getAsInt());
            assertEquals(36, error.get("column").getAsInt());
            client.await(message -> message.toString().contains("\"group\":\"end\""));
            client.awaitEvent("terminated");
        }
        try (JardisTestClient client = launch(rpg.resolve("FAIL.rpgle"), "")) {
            client.dap("configurationDone", "{}");
            JsonObject error = client.awaitEvent("output").getAsJsonObject("body");
            // A runtime error reports the program, the statement, its line and the cause.
            assertEquals("Program FAIL - Issue executing EVAL at line 3. / by zero", error.get("output").getAsString());
            assertEquals(3, error.get("line").getAsInt());
            client.awaitEvent("terminated");
        }
        try (JardisTestClient client = launch(rpg.resolve("QILEGEN/COPY1.rpgle"), "")) {
            // Launching a copy only answers with a message that it cannot run.
            assertEquals("A copy cannot be run", output(client));
        }
        try (JardisTestClient client = launch(hello, ", \"noDebug\": true")) {
            // With noDebug the breakpoint at 12 does not stop the run, which goes on to its end.
            setBreakpoints(client, hello, 12);
            client.dap("configurationDone", "{}");
            client.await(message -> message.toString().contains("Program executed successfully"));
            client.awaitEvent("terminated");
        }
    }

    @Test
    void programsServedFromTheClassPath() throws IOException {
        // A jar: path names a class-path resource. Its frame carries a sourceReference, and the
        // source request for it returns exactly the text written into the jar.
        try (JardisTestClient client = launch("jar:/QRPGLESRC/RESPGM.rpgle", "")) {
            setBreakpoints(client, "jar:/QRPGLESRC/RESPGM.rpgle", 1);
            client.dap("configurationDone", "{}");
            stopped(client);
            int sourceReference = frame(client, 0).getAsJsonObject("source").get("sourceReference").getAsInt();
            assertEquals(JarClassLoaderFactory.RESPGM, string(body(client.dap("source", "{\"source\": {\"sourceReference\": "
                    + sourceReference + "}, \"sourceReference\": " + sourceReference + "}")), "content"));
            next(client, "continue");
            client.awaitEvent("terminated");
        }
    }

    @Test
    void programsDeclaringDbFilesReadTheirMetadata() throws IOException {
        try (JardisTestClient client = launch(rpg.resolve("CUST.rpgle"), "")) {
            client.dap("configurationDone", "{}");
            // CUST declares a database file, and the run displays ACME before it terminates.
            assertEquals("ACME\r\n", output(client));
            client.awaitEvent("terminated");
        }
    }

    @Test
    void attachDebugsTheProgramsOfAJob() throws Exception {
        int attachPort;
        // Binding port 0 and then closing the socket yields a free port. The second Jardis listens
        // on it, since it is taken from jardis.port.
        try (ServerSocket freePort = new ServerSocket(0)) {
            attachPort = freePort.getLocalPort();
        }
        System.setProperty("jardis.port", String.valueOf(attachPort));
        List<String> displayed = new CopyOnWriteArrayList<>();
        // The same default context is used for every run; job42 wraps it to mark the run as job 42
        // and to collect displayed messages in a list instead of printing them.
        Function<JardisSession, JarikoDebugeeContext> contextSupplier = JarikoUtils.createDefaultContextSupplier(workspace, JardisConsts.LanguageId::getPath);
        Function<JardisSession, JarikoDebugeeContext> job42 = session -> {
            JarikoDebugeeContext context = contextSupplier.apply(session);
            context.setJobId("42");
            context.getJavaSystemInterface().setOnDisplay((message, printStream) -> {
                displayed.add(message);
                return Unit.INSTANCE;
            });
            return context;
        };
        Jardis jardis = new Jardis(contextSupplier, workspace);
        jardis.start();
        try (JardisTestClient client = new JardisTestClient(attachPort)) {
            // with no debugger attached the program runs by itself
            jardis.debuggable("OTHER", job42);
            assertEquals(List.of("IN OTHER"), displayed);

            body(client.dap("initialize", "{\"adapterID\": \"jardis\"}"));
            // The attach names job 42 and program HELLO, so runs of other jobs keep running
            // undebugged.
            body(client.dap("attach", "{\"jobId\": \"42\", \"name\": \"HELLO\", \"osUser\": \"u\", \"workspaceFolders\": \"" + uri(workspace) + "\"}"));
            setBreakpoints(client, hello, 12);
            body(client.dap("configurationDone", "{}"));

            // another job runs by itself
            jardis.debuggable("OTHER", session -> {
                JarikoDebugeeContext context = job42.apply(session);
                context.setJobId("7");
                return context;
            });
            // The job 7 run displayed IN OTHER as well, which makes two entries.
            assertEquals(2, displayed.size());

            // debuggable blocks while the program waits at a breakpoint, so it runs on another
            // thread while the test drives the client.
            CompletableFuture<Void> debugged = CompletableFuture.runAsync(() -> jardis.debuggable("HELLO", job42));
            assertEquals("breakpoint", stopped(client));
            assertEquals("JOHN      ", evaluate(client, frame(client, 0).get("id").getAsInt(), "NAME"));
            next(client, "continue");
            client.await(message -> message.toString().contains("Program executed successfully"));
            // The run has to finish within 20 seconds once continued, or the test fails.
            debugged.get(20, TimeUnit.SECONDS);

            // disconnect lets a program waiting at a breakpoint go on to its end, past its other breakpoints
            setBreakpoints(client, hello, 12, 13);
            debugged = CompletableFuture.runAsync(() -> jardis.debuggable("HELLO", job42));
            stopped(client);
            body(client.dap("disconnect", "{}"));
            debugged.get(20, TimeUnit.SECONDS);
            client.await(message -> message.toString().contains("Program executed successfully"));
        } finally {
            // The second server is shut down even when an assertion fails.
            jardis.shutdown();
        }
    }

    @Test
    void unservedAndFailingRequestsAnswerErrors() throws IOException {
        try (JardisTestClient client = launch(hello, "")) {
            // Unsupported commands and unknown source references are answered with failed
            // responses whose message names the cause.
            assertEquals("Unsupported command: restart", client.dap("restart", "{}").get("message").getAsString());
            assertEquals("Source not found for sourceReference: 99",
                    client.dap("source", "{\"source\": {\"sourceReference\": 99}, \"sourceReference\": 99}").get("message").getAsString());
        }
    }
}
