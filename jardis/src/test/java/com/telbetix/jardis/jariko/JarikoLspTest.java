/*
 * Runs a Jardis language server end to end over a socket. One server, started once for the class
 * in a temporary folder, serves every test, and each test opens its own client and initializes a
 * session on the copied RPG workspace. Tests send LSP notifications and requests as raw JSON and
 * await the server's messages through the helpers, which build didOpen and executeCommand
 * payloads, wait for empty or non-empty diagnostics of a URI, and read the files the server asks
 * to show. The workspace on disk and the metadata cache under the home folder are shared, so files
 * a test writes stay there for the tests after it.
 */
package com.telbetix.jardis.jariko;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telbetix.jardis.endpoint.JardisTestClient;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telbetix.jardis.endpoint.JardisTestClient.string;
import static com.telbetix.jardis.jariko.TestWorkspace.uri;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JarikoLspTest {

    @TempDir
    static Path dir;
    /**
     * The copy of the test workspace, and its QRPGLESRC source folder below, are the files every
     * session and assertion refers to.
     */
    static Path workspace;
    static Path rpg;
    static int port;

    @BeforeAll
    static void startJardis() throws Exception {
        // Sets user.home to dir/home, copies the workspace, installs the jar that serves RESPGM
        // and starts Jardis with no local workspace, returning its port.
        port = TestWorkspace.start(dir);
        workspace = dir.resolve("workspace");
        rpg = workspace.resolve("QRPGLESRC");
    }

    /**
     * Performs the full handshake (initialize with these initializationOptions, then initialized)
     * and awaits the showMessage and logMessage greetings that follow it, as the connect test
     * checks, before handing the client to a test, which closes it.
     */
    private JardisTestClient connect(String options) throws IOException {
        JardisTestClient client = new JardisTestClient(port);
        TestWorkspace.initialize(client, options, workspace);
        client.notify("initialized", "{}");
        client.awaitMethod("window/showMessage");
        client.awaitMethod("window/logMessage");
        return client;
    }

    private static void open(JardisTestClient client, Path path) throws IOException {
        open(client, path, Files.readString(path));
    }

    /**
     * Gson escapes the text when the object is serialized, so any file content can go into the
     * payload; the version always starts at 1, which later didChange versions must exceed.
     */
    private static void open(JardisTestClient client, Path path, String text) throws IOException {
        JsonObject textDocument = new JsonObject();
        textDocument.addProperty("uri", uri(path));
        textDocument.addProperty("languageId", "rpgle");
        textDocument.addProperty("version", 1);
        textDocument.addProperty("text", text);
        client.notify("textDocument/didOpen", "{\"textDocument\": " + textDocument + "}");
    }

    /**
     * Skips every message until a publishDiagnostics for exactly this URI whose list is empty if
     * and only if empty is true, and returns that list; for example diagnostics(client, hello,
     * true) passes only once a clean publication for HELLO arrives.
     */
    private static JsonArray diagnostics(JardisTestClient client, Path path, boolean empty) {
        return client.await(message -> "textDocument/publishDiagnostics".equals(string(message, "method"))
                && message.getAsJsonObject("params").get("uri").getAsString().equals(uri(path))
                && message.getAsJsonObject("params").getAsJsonArray("diagnostics").isEmpty() == empty)
                .getAsJsonObject("params").getAsJsonArray("diagnostics");
    }

    /**
     * The document URI is always the first argument, followed by the given strings, so
     * command(client, "format", other, "0", "1") sends [uri, "0", "1"]; the whole response is
     * returned so callers can test result or error.
     */
    private static JsonObject command(JardisTestClient client, String command, Path path, String... arguments) throws IOException {
        JsonArray commandArguments = new JsonArray();
        commandArguments.add(uri(path));
        Stream.of(arguments).forEach(commandArguments::add);
        return client.request("workspace/executeCommand", "{\"command\": \"" + command + "\", \"arguments\": " + commandArguments + "}");
    }

    /**
     * Output commands are checked on disk: the URI of the next showDocument request is turned into
     * a path and that file's content is returned.
     */
    private static String shownDocument(JardisTestClient client) throws IOException {
        return Files.readString(Paths.get(URI.create(client.awaitMethod("window/showDocument").getAsJsonObject("params").get("uri").getAsString())));
    }

    /**
     * Returns the text of the next message of the given method, used for showMessage and
     * logMessage.
     */
    private static String message(JardisTestClient client, String method) {
        return client.awaitMethod(method).getAsJsonObject("params").get("message").getAsString();
    }

    @Test
    void connect() throws Exception {
        // A plain client instead of connect, because this test inspects the initialize result and
        // the messages sent after initialized itself.
        try (JardisTestClient client = new JardisTestClient(port)) {
            JsonObject capabilities = TestWorkspace.initialize(client, "{\"user\": \"u\", \"enableBackgroundIndexing\": true}", workspace)
                    .getAsJsonObject("result").getAsJsonObject("capabilities");
            assertTrue(capabilities.getAsJsonObject("executeCommandProvider").getAsJsonArray("commands").toString().contains("getAst"));
            assertEquals("source", capabilities.getAsJsonObject("codeActionProvider").getAsJsonArray("codeActionKinds").get(0).getAsString());
            assertTrue(capabilities.getAsJsonObject("documentLinkProvider").get("resolveProvider").getAsBoolean());
            assertTrue(capabilities.getAsJsonObject("completionProvider").get("resolveProvider").getAsBoolean());
            client.notify("initialized", "{}");
            // Only after initialized does the server dynamically register for watched file
            // changes.
            assertEquals("workspace/didChangeWatchedFiles", client.awaitMethod("client/registerCapability").getAsJsonObject("params")
                    .getAsJsonArray("registrations").get(0).getAsJsonObject().get("method").getAsString());
            assertTrue(message(client, "window/showMessage").matches("Jardis .* connected"));
            assertTrue(message(client, "window/logMessage").contains("Jariko version"));
            // the background indexing scans the RPG folders of the workspace
            client.await(message -> "$/progress".equals(string(message, "method"))
                    && message.toString().contains("Scanning all rpg programs"));
            // BAD.rpgle is never opened in this session, so its 11 diagnostics come from the
            // background indexing.
            assertEquals(11, diagnostics(client, rpg.resolve("BAD.rpgle"), false).size());
        }
        // A second server on a new free port, started with a local workspace, refuses an
        // initialize that names two workspace folders.
        try (JardisTestClient client = new JardisTestClient(TestWorkspace.startJardis(dir.resolve("local")))) {
            JsonObject refused = TestWorkspace.initialize(client, "{}", workspace, rpg);
            assertTrue(refused.getAsJsonObject("error").get("message").getAsString().contains("cannot contain more than one folder"));
        }
    }

    @Test
    void syntaxCheck() throws IOException {
        try (JardisTestClient client = connect("{}")) {
            open(client, rpg.resolve("BAD.rpgle"));
            JsonArray diagnostics = diagnostics(client, rpg.resolve("BAD.rpgle"), false);
            // LSP lines are zero-based, so the first diagnostic is on the file's second line;
            // severity 1 is Error and the eleventh, severity 2, a Warning.
            assertEquals(11, diagnostics.size());
            JsonObject first = diagnostics.get(0).getAsJsonObject();
            assertEquals(1, first.getAsJsonObject("range").getAsJsonObject("start").get("line").getAsInt());
            assertEquals(1, first.get("severity").getAsInt());
            assertEquals(2, diagnostics.get(10).getAsJsonObject().get("severity").getAsInt());

            open(client, rpg.resolve("USEBAD.rpgle"));
            JsonObject inCopy = diagnostics(client, rpg.resolve("QILEGEN/BADCOPY.rpgle"), false).get(0).getAsJsonObject();
            assertEquals(1, inCopy.getAsJsonObject("range").getAsJsonObject("start").get("line").getAsInt());
            JsonObject copyLine = diagnostics(client, rpg.resolve("USEBAD.rpgle"), false).get(0).getAsJsonObject();
            assertEquals("Error in copy", copyLine.get("message").getAsString());
            assertEquals(1, copyLine.getAsJsonObject("range").getAsJsonObject("start").get("line").getAsInt());

            open(client, rpg.resolve("HELLO.rpgle"));
            diagnostics(client, rpg.resolve("HELLO.rpgle"), true);
            // The walk stream holds directories open, hence the try; the metadata file of
            // QILEGEN/COPY1 shows the check wrote the cache under the home folder.
            try (Stream<Path> metadata = Files.walk(dir.resolve("home"))) {
                assertTrue(metadata.anyMatch(path -> path.endsWith("QILEGEN/COPY1.rpgle.json")));
            }

            // Only newlines are escaped by hand so the quoted content parses as a JSON string; the
            // parsed element is then serialized back into the payload.
            client.notify("textDocument/didSave", "{\"textDocument\": {\"uri\": \"" + uri(rpg.resolve("BAD.rpgle")) + "\"}, \"text\": "
                    + JsonParser.parseString("\"" + Files.readString(rpg.resolve("BAD.rpgle")).replace("\n", "\\n") + "\"") + "}");
            assertEquals(11, diagnostics(client, rpg.resolve("BAD.rpgle"), false).size());

            // Written straight to disk, so the server only learns of it through the watched files
            // notification below.
            Path created = Files.writeString(rpg.resolve("NEW.rpgle"), "     C                   DSPLY     UNKNOWN\n");
            // the opened document being checked is skipped, not the rest of the batch
            client.notify("workspace/didChangeWatchedFiles", "{\"changes\": [{\"uri\": \"" + uri(rpg.resolve("BAD.rpgle")) + "\", \"type\": 2}, "
                    + "{\"uri\": \"" + uri(created) + "\", \"type\": 1}]}");
            // Type 2 is Changed and type 1 Created; the new file still gets its single diagnostic
            // although the batch starts with the opened BAD.rpgle.
            assertEquals(1, diagnostics(client, created, false).size());
        }
    }

    @Test
    void editing() throws IOException {
        Path program = rpg.resolve("OTHER.rpgle");
        try (JardisTestClient client = connect("{}")) {
            // typed on the last line, after a blank one
            open(client, program, Files.readString(program) + "\n");
            client.notify("textDocument/didChange", "{\"textDocument\": {\"uri\": \"" + uri(program) + "\", \"version\": 2},"
                    + " \"contentChanges\": [{\"range\": {\"start\": {\"line\": 2, \"character\": 0}, \"end\": {\"line\": 2, \"character\": 0}},"
                    + " \"text\": \"     C CALL 'HELLO'\"}]}");
            // The newline lands at character 19, the end of the typed text, which closes that line
            // and makes the server send an applyEdit formatting it into fixed columns.
            client.notify("textDocument/didChange", "{\"textDocument\": {\"uri\": \"" + uri(program) + "\", \"version\": 3},"
                    + " \"contentChanges\": [{\"range\": {\"start\": {\"line\": 2, \"character\": 19}, \"end\": {\"line\": 2, \"character\": 19}},"
                    + " \"text\": \"\\n\"}]}");
            JsonObject edit = client.awaitMethod("workspace/applyEdit").getAsJsonObject("params").getAsJsonObject("edit")
                    .getAsJsonObject("changes").getAsJsonArray(uri(program)).get(0).getAsJsonObject();
            assertEquals("     C                   CALL      'HELLO'", edit.get("newText").getAsString());
            assertEquals(2, edit.getAsJsonObject("range").getAsJsonObject("start").get("line").getAsInt());
            // the links come from the text being edited, until it is closed
            String links = client.request("textDocument/documentLink", "{\"textDocument\": {\"uri\": \"" + uri(program) + "\"}}").toString();
            assertTrue(links.contains("HELLO"));
            // After didClose the links come from the file on disk, which has no call to HELLO.
            client.notify("textDocument/didClose", "{\"textDocument\": {\"uri\": \"" + uri(program) + "\"}}");
            links = client.request("textDocument/documentLink", "{\"textDocument\": {\"uri\": \"" + uri(program) + "\"}}").toString();
            assertFalse(links.contains("HELLO"));
        }
    }

    @Test
    void completion() throws IOException {
        try (JardisTestClient client = connect("{}")) {
            // Position 0:5 of HELLO gets a header item whose snippet carries today's date as
            // dd/MM/yy; insertTextFormat 2 means Snippet, and resolving the item returns it
            // unchanged.
            JsonObject completion = client.request("textDocument/completion", "{\"textDocument\": {\"uri\": \"" + uri(rpg.resolve("HELLO.rpgle"))
                    + "\"}, \"position\": {\"line\": 0, \"character\": 5}}").getAsJsonObject("result");
            JsonArray items = completion.getAsJsonArray("items");
            JsonObject header = items.get(0).getAsJsonObject();
            assertTrue(header.get("insertText").getAsString().contains(new SimpleDateFormat("dd/MM/yy").format(new Date())));
            assertEquals(2, header.get("insertTextFormat").getAsInt());
            assertEquals(header, client.request("completionItem/resolve", header.toString()).getAsJsonObject("result"));
            // At character 11 the server either sends no items or an empty list, and both pass.
            JsonObject far = client.request("textDocument/completion", "{\"textDocument\": {\"uri\": \"" + uri(rpg.resolve("HELLO.rpgle"))
                    + "\"}, \"position\": {\"line\": 0, \"character\": 11}}").getAsJsonObject("result");
            assertFalse(far.has("items") && far.getAsJsonArray("items").size() > 0);
        }
    }

    @Test
    void codeActions() throws IOException {
        try (JardisTestClient client = connect("{}")) {
            String range = "\"range\": {\"start\": {\"line\": 0, \"character\": 0}, \"end\": {\"line\": 2, \"character\": 0}}";
            String onProgram = client.request("textDocument/codeAction", "{\"textDocument\": {\"uri\": \"" + uri(rpg.resolve("HELLO.rpgle"))
                    + "\"}, " + range + "}").toString();
            // Background indexing is not enabled in these options, so only its start command is
            // offered, not its stop.
            assertTrue(onProgram.contains("\"startBackgroundIndexing\""));
            assertFalse(onProgram.contains("stopBackgroundIndexing") || onProgram.contains("virtualCoachComplete")
                    || onProgram.contains("checkIncludingPrograms"));
            // A source action carries the URI and the start and end lines of the range, 0 and 2,
            // as strings.
            assertTrue(onProgram.contains("[\"" + uri(rpg.resolve("HELLO.rpgle")) + "\",\"0\",\"2\"]"));
            String onCopy = client.request("textDocument/codeAction", "{\"textDocument\": {\"uri\": \"" + uri(rpg.resolve("QILEGEN/COPY1.rpgle"))
                    + "\"}, " + range + "}").toString();
            // The copy member also gets the action that rechecks the programs including it.
            assertTrue(onCopy.contains("checkIncludingPrograms"));
        }
    }

    @Test
    void documentLinks() throws IOException {
        // A /COPY and two CALLs, one to a workspace program and one to RESPGM, which exists only
        // in the jar.
        Path program = Files.writeString(rpg.resolve("LINKS.rpgle"),
                "      /COPY QILEGEN,COPY1\n     C                   CALL      'OTHER'\n     C                   CALL      'RESPGM'\n");
        try (JardisTestClient client = connect("{}")) {
            JsonArray links = client.request("textDocument/documentLink", "{\"textDocument\": {\"uri\": \"" + uri(program) + "\"}}")
                    .getAsJsonArray("result");
            assertEquals(3, links.size());
            JsonObject copyLink = links.get(0).getAsJsonObject();
            // The copy link starts at character 12, just after six spaces, /COPY and one space,
            // that is at QILEGEN.
            assertEquals(12, copyLink.getAsJsonObject("range").getAsJsonObject("start").get("character").getAsInt());
            // Targets come from documentLink/resolve: the copy and OTHER map to workspace files,
            // RESPGM to a jar: URI.
            assertEquals(uri(rpg.resolve("QILEGEN/COPY1.rpgle")),
                    client.request("documentLink/resolve", copyLink.toString()).getAsJsonObject("result").get("target").getAsString());
            assertEquals(uri(rpg.resolve("OTHER.rpgle")),
                    client.request("documentLink/resolve", links.get(1).toString()).getAsJsonObject("result").get("target").getAsString());
            assertEquals("jar:/QRPGLESRC/RESPGM.rpgle",
                    client.request("documentLink/resolve", links.get(2).toString()).getAsJsonObject("result").get("target").getAsString());
        }
    }

    @Test
    void commands() throws IOException {
        Path hello = rpg.resolve("HELLO.rpgle");
        try (JardisTestClient client = connect("{}")) {
            open(client, hello);
            diagnostics(client, hello, true);

            Path other = rpg.resolve("OTHER.rpgle");
            // Opened with unformatted text that differs from the file on disk; format with "0" and
            // "1" answers with a result and sends one edit per line.
            open(client, other, "     C DSPLY 'X'\n     D Y S 2\n");
            assertTrue(command(client, "format", other, "0", "1").has("result"));
            JsonArray edits = client.awaitMethod("workspace/applyEdit").getAsJsonObject("params").getAsJsonObject("edit")
                    .getAsJsonObject("changes").getAsJsonArray(uri(other));
            assertEquals("     C                   DSPLY     'X'", edits.get(0).getAsJsonObject().get("newText").getAsString());
            assertEquals("     D Y               S              2", edits.get(1).getAsJsonObject().get("newText").getAsString());

            // getSource, getAst and getMetadata write their output to files shown through
            // showDocument; the AST output is JSON with a main member.
            command(client, "getSource", hello);
            assertTrue(shownDocument(client).contains("EVAL      FIELD1 = 'FROMCOPY'"));
            command(client, "getAst", hello);
            assertTrue(JsonParser.parseString(shownDocument(client)).getAsJsonObject().has("main"));
            open(client, rpg.resolve("BAD.rpgle"));
            // The AST of BAD.rpgle cannot be built, so the parse error is sent as a showMessage
            // instead of a shown document.
            command(client, "getAst", rpg.resolve("BAD.rpgle"));
            assertTrue(message(client, "window/showMessage").startsWith("Unknown opcode X at: "));
            command(client, "getMetadata", hello);
            assertTrue(shownDocument(client).contains("QILEGEN,COPY1"));
            command(client, "getSessionInfo", hello);
            assertTrue(message(client, "window/logMessage").contains("userWorkspaceFolders: [" + workspace + "]"));
            command(client, "getJardisInfo", hello);
            assertTrue(message(client, "window/logMessage").contains("Jardis revision"));

            // Order matters: deleteCache is refused while background indexing runs and succeeds
            // once it has been stopped.
            command(client, "startBackgroundIndexing", hello);
            assertEquals("Background indexing enabled", message(client, "window/showMessage"));
            command(client, "deleteCache", hello);
            assertEquals("Before you have to stop background indexing", message(client, "window/showMessage"));
            command(client, "stopBackgroundIndexing", hello);
            assertEquals("Background indexing disabled", message(client, "window/showMessage"));
            command(client, "deleteCache", hello);
            assertEquals("Cache successfully deleted", message(client, "window/showMessage"));

            open(client, rpg.resolve("USEBAD.rpgle"));
            diagnostics(client, rpg.resolve("USEBAD.rpgle"), false);
            open(client, rpg.resolve("QILEGEN/BADCOPY.rpgle"));
            // Checking the programs that include BADCOPY publishes the Error in copy on USEBAD
            // again.
            command(client, "checkIncludingPrograms", rpg.resolve("QILEGEN/BADCOPY.rpgle"), "0", "0");
            assertEquals("Error in copy", diagnostics(client, rpg.resolve("USEBAD.rpgle"), false).get(0).getAsJsonObject().get("message").getAsString());

            // retired, and a command whose handler throws
            assertEquals("No longer supported.", command(client, "virtualCoachComplete", hello, "1", "5", "prompt")
                    .getAsJsonObject("error").get("message").getAsString());
            // -32601 is the JSON-RPC code for method not found, which hover gets.
            assertEquals(-32601, client.request("textDocument/hover", "{}").getAsJsonObject("error").get("code").getAsInt());
        }
    }

    @Test
    void workspace() throws Exception {
        Path other = Files.createDirectories(dir.resolve("other"));
        Path deleted = Files.copy(rpg.resolve("OTHER.rpgle"), rpg.resolve("DELETED.rpgle"));
        try (JardisTestClient client = connect("{\"enableBackgroundIndexing\": true}")) {
            // Registers how the client answers the server's workspace/workspaceFolders request,
            // adding the empty folder to the workspace.
            client.respond("workspace/workspaceFolders", params -> JsonParser.parseString(
                    "[{\"uri\": \"" + uri(workspace) + "\", \"name\": \"workspace\"}, {\"uri\": \"" + uri(other) + "\", \"name\": \"other\"}]"));
            // Even an empty change event makes the server ask for the folders, stop background
            // indexing and then report both folders in its session info.
            client.notify("workspace/didChangeWorkspaceFolders", "{\"event\": {\"added\": [], \"removed\": []}}");
            client.awaitMethod("workspace/workspaceFolders");
            assertTrue(message(client, "window/showMessage").startsWith("Background indexing stopped"));
            command(client, "getSessionInfo", rpg.resolve("HELLO.rpgle"));
            assertTrue(message(client, "window/logMessage").contains("userWorkspaceFolders: [" + workspace + ", " + other + "]"));

            open(client, deleted);
            diagnostics(client, deleted, true);
            // The later request is awaited before the cache is checked, so the check runs after
            // the server has answered a message sent after the deletion.
            client.notify("workspace/didDeleteFiles", "{\"files\": [{\"uri\": \"" + uri(deleted) + "\"}]}");
            client.request("completionItem/resolve", "{\"label\": \"after the notification\"}");
            try (Stream<Path> metadata = Files.walk(dir.resolve("home"))) {
                assertFalse(metadata.anyMatch(path -> path.endsWith("DELETED.rpgle.json")));
            }
        }
        // a local workspace follows the renames and deletes of the user's one
        Path local = Files.createDirectories(dir.resolve("local-workspace/QRPGLESRC"));
        // The local workspace holds OLD.rpgle, which the user's workspace does not have on disk.
        Files.writeString(local.resolve("OLD.rpgle"), JarClassLoaderFactory.RESPGM);
        try (JardisTestClient client = new JardisTestClient(TestWorkspace.startJardis(local.getParent()))) {
            // Only initialize is sent; the file notifications below already take effect without
            // initialized.
            TestWorkspace.initialize(client, "{}", workspace);
            // A rename in the user's workspace moves the local copy, keeping its content, and a
            // later delete removes it.
            client.notify("workspace/didRenameFiles", "{\"files\": [{\"oldUri\": \"" + uri(rpg.resolve("OLD.rpgle"))
                    + "\", \"newUri\": \"" + uri(rpg.resolve("NEW.rpgle")) + "\"}]}");
            client.request("completionItem/resolve", "{\"label\": \"after the notification\"}");
            assertEquals(JarClassLoaderFactory.RESPGM, Files.readString(local.resolve("NEW.rpgle")));
            assertFalse(Files.exists(local.resolve("OLD.rpgle")));
            client.notify("workspace/didDeleteFiles", "{\"files\": [{\"uri\": \"" + uri(rpg.resolve("NEW.rpgle")) + "\"}]}");
            client.request("completionItem/resolve", "{\"label\": \"after the notification\"}");
            assertFalse(Files.exists(local.resolve("NEW.rpgle")));
        }
    }

    @Test
    void readFile() throws IOException {
        try (JardisTestClient client = connect("{}")) {
            // For a jar: URI, telbetix/readFile answers with the bytes as an array of JSON
            // numbers, rebuilt here with the default charset.
            JsonArray bytes = client.request("telbetix/readFile", "{\"uri\": \"jar:/QRPGLESRC/RESPGM.rpgle\"}").getAsJsonArray("result");
            byte[] content = new byte[bytes.size()];
            for (int i = 0; i < content.length; i++) {
                content[i] = bytes.get(i).getAsByte();
            }
            assertEquals(JarClassLoaderFactory.RESPGM, new String(content));
            // File URIs are refused with an error naming the file scheme.
            assertTrue(client.request("telbetix/readFile", "{\"uri\": \"" + uri(rpg.resolve("HELLO.rpgle")) + "\"}")
                    .getAsJsonObject("error").get("message").getAsString().startsWith("Invalid URI scheme: file"));
        }
    }
}
