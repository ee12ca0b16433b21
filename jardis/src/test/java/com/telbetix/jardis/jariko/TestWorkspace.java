package com.telbetix.jardis.jariko;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telbetix.jardis.endpoint.JardisTestClient;
import com.telbetix.jardis.jariko.endpoint.Jardis;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * The small RPG workspace of the tests, and the Jardis servers that they talk to
 */
final class TestWorkspace {

    private TestWorkspace() {
    }

    /**
     * Writes the workspace of the test resources in a folder
     */
    private static Path write(Path folder) throws IOException, URISyntaxException {
        // Paths.get on this URI only works while the test resources are plain files on disk, not
        // packed in a jar.
        Path resources = Paths.get(TestWorkspace.class.getResource("/workspace").toURI());
        try (Stream<Path> paths = Files.walk(resources)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Resolving a String rather than a Path lets the two paths come from different
                // file system providers. The root itself relativizes to an empty path, which
                // resolves to the folder.
                Path target = folder.resolve(resources.relativize(path).toString());
                // Files.walk lists a directory before its contents, so each directory exists
                // before its files are copied into it.
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    // Without REPLACE_EXISTING this throws if the file exists, so the folder must
                    // not already hold a workspace.
                    Files.copy(path, target);
                }
            }
        }
        return folder;
    }

    /**
     * Points user.home to the folder, writes the workspace in it, serves RESPGM from a jar and starts Jardis
     *
     * @return the port of Jardis
     */
    static int start(Path folder) throws Exception {
        // Set before Jardis starts, so it sees the test folder as its home.
        System.setProperty("user.home", folder.resolve("home").toString());
        write(folder.resolve("workspace"));
        JarClassLoaderFactory.install(folder);
        return startJardis(null);
    }

    /**
     * Starts Jardis as its main does, on a free port, with the given local workspace or none
     */
    static int startJardis(Path localWorkspace) throws Exception {
        int port;
        // Port 0 makes the system pick a free port. The socket is closed again so that Jardis can
        // bind that port.
        try (ServerSocket freePort = new ServerSocket(0)) {
            port = freePort.getLocalPort();
        }
        System.setProperty("jardis.port", String.valueOf(port));
        // System properties are shared by the whole JVM, so a value left by an earlier start must
        // be cleared.
        if (localWorkspace == null) {
            System.clearProperty(Jardis.LOCAL_WORKSPACE_PROPERTY_NAME);
        } else {
            System.setProperty(Jardis.LOCAL_WORKSPACE_PROPERTY_NAME, localWorkspace.toString());
        }
        Jardis.main(new String[0]);
        return port;
    }

    static String uri(Path path) {
        return path.toUri().toString();
    }

    /**
     * Initializes an LSP session on the given workspace folders
     */
    static JsonObject initialize(JardisTestClient client, String options, Path... folders) throws IOException {
        JsonArray workspaceFolders = new JsonArray();
        for (Path folder : folders) {
            JsonObject workspaceFolder = new JsonObject();
            workspaceFolder.addProperty("uri", uri(folder));
            workspaceFolder.addProperty("name", folder.getFileName().toString());
            workspaceFolders.add(workspaceFolder);
        }
        // The options are pasted in as raw JSON and must be valid JSON text, such as "{}" or
        // "null".
        return client.request("initialize", "{\"processId\": 1, \"capabilities\": {}, \"initializationOptions\": " + options
                + ", \"workspaceFolders\": " + workspaceFolders + "}");
    }
}
