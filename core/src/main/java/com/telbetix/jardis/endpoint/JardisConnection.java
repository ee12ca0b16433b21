/*
 * Base of a server connection. It frames JSON messages with Content-Length headers in both
 * directions and splits work between the thread that calls run and one daemon handling thread per
 * connection. run passes each message to onMessage until the stream ends or fails. close then
 * unregisters the connection from the server, queues cleanup behind any pending work, shuts the
 * executor down and closes the socket. The shared Gson writes protocol enums as numbers and keeps
 * only fields declared under the core package. createJardisSession turns an options map into a
 * JardisSession for subclasses.
 */
package com.telbetix.jardis.endpoint;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.telbetix.jardis.core.JardisConfiguration;
import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.lsp.model.FileChangeType;
import com.telbetix.jardis.core.lsp.model.InsertTextFormat;
import com.telbetix.jardis.core.lsp.model.MessageType;
import com.telbetix.jardis.core.lsp.model.WorkspaceFolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.ToIntFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection of the server: messages framed as Content-Length: N\r\n\r\n and N bytes of JSON.
 * Its thread reads the messages and hands them on, one after another, to a thread of its own, so that
 * reading never waits for a handler; writes never interleave.
 */
abstract class JardisConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(JardisConnection.class);

    /**
     * Lower-case, because header lines are compared after toLowerCase, so "Content-Length: 42"
     * matches.
     */
    private static final String CONTENT_LENGTH = "content-length:";

    // only the fields of the protocol model go on the wire, not those that the handlers add to it
    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(MessageType.class, new NumberEnumAdapter<>(MessageType.values(), MessageType::getValue))
            .registerTypeAdapter(InsertTextFormat.class, new NumberEnumAdapter<>(InsertTextFormat.values(), InsertTextFormat::getValue))
            .registerTypeAdapter(FileChangeType.class, new NumberEnumAdapter<>(FileChangeType.values(), FileChangeType::getValue))
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    // The check uses the declaring class, so core fields inherited by an outside
                    // subclass still go out. An object of a class outside the core package
                    // serializes as {}.
                    return !f.getDeclaringClass().getName().startsWith("com.telbetix.jardis.core.");
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    // No class is skipped as a whole, so filtering happens only field by field.
                    return false;
                }
            })
            .create();

    private final JardisServer server;
    private final Socket socket;
    private final OutputStream out;
    /**
     * Makes close idempotent, so only the first caller does the shutdown work.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * One thread keeps messages in order, and as a daemon thread it does not keep the JVM alive.
     * It is named after the runtime subclass, such as DapConnection-handling.
     */
    protected final ExecutorService handling = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, getClass().getSimpleName() + "-handling");
        thread.setDaemon(true);
        return thread;
    });

    JardisConnection(JardisServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        // The output stream is fetched once and shared by every writer through writeMessage.
        this.out = socket.getOutputStream();
    }

    /**
     * Called on the reading thread for each message
     */
    abstract void onMessage(JsonObject message);

    /**
     * Called, on the handling thread, once the connection is closed
     */
    abstract void cleanup();

    public JardisConfiguration getJardisConfiguration() {
        return server.getConfiguration();
    }

    /**
     * first is a message the caller has already read, and a null first closes at once. End of
     * stream ends the loop normally, and an IOException ends it with a debug log. Other exceptions
     * propagate, but finally still runs close.
     */
    void run(JsonObject first) {
        try {
            JsonObject message = first;
            while (message != null) {
                onMessage(message);
                message = readMessage(socket.getInputStream());
            }
        } catch (IOException e) {
            LOGGER.debug("Connection ended: {}", e.getMessage());
        } finally {
            close();
        }
    }

    /**
     * Can be called more than once and from any thread, because compareAndSet lets only the first
     * call through.
     */
    void close() {
        if (closed.compareAndSet(false, true)) {
            server.remove(this);
            // cleanup is queued before shutdown, so it runs after every message queued so far.
            // shutdown still lets queued tasks finish.
            handling.execute(this::cleanup);
            handling.shutdown();
            try {
                // The socket closes right away, possibly while queued handlers are still running.
                // Their later writes then throw IOException.
                socket.close();
            } catch (IOException e) {
                LOGGER.error("Cannot close the connection", e);
            }
        }
    }

    /**
     * Synchronized so the header and the body of one message go out together. The length counts
     * UTF-8 bytes, not chars, so a body of nine ASCII chars and one é has length 11.
     */
    synchronized void writeMessage(JsonElement message) throws IOException {
        byte[] content = message.toString().getBytes(StandardCharsets.UTF_8);
        LOGGER.debug("Sending: {}", message);
        out.write(("Content-Length: " + content.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(content);
        out.flush();
    }

    /**
     * @return the next message, null at the end of the stream
     */
    static JsonObject readMessage(InputStream in) throws IOException {
        // -1 means no Content-Length has been seen yet.
        int contentLength = -1;
        String header;
        // Headers end at an empty line. Other headers, such as Content-Type, are read and ignored,
        // and if Content-Length appears twice the last one wins.
        while ((header = readHeader(in)) != null && !header.isEmpty()) {
            if (header.toLowerCase().startsWith(CONTENT_LENGTH)) {
                // A non-numeric value throws NumberFormatException, and run's finally still closes
                // the connection.
                contentLength = Integer.parseInt(header.substring(CONTENT_LENGTH.length()).trim());
            }
        }
        // End of stream inside the headers, even partway through a header, counts as a normal end,
        // not an error.
        if (header == null) {
            return null;
        }
        if (contentLength < 0) {
            // A blank line with no length before it throws here, and run logs the exception and
            // closes the connection.
            throw new IOException("Missing Content-Length");
        }
        // readNBytes blocks until all the bytes arrive or the stream ends. A short read means the
        // peer closed partway through the body, which is treated as end of stream.
        byte[] content = in.readNBytes(contentLength);
        if (content.length < contentLength) {
            return null;
        }
        String json = new String(content, StandardCharsets.UTF_8);
        LOGGER.debug("Received: {}", json);
        // The body must be a JSON object. An array or malformed text makes Gson throw an unchecked
        // exception.
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /**
     * Reads byte by byte, so it never reads ahead into the body. Every \r is dropped, so both CRLF
     * and a bare LF end a line.
     */
    private static String readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                // End of stream before a newline discards any partial line.
                return null;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    /**
     * @param folders the workspace folders, or null
     */
    static JardisSession createJardisSession(Map<String, Object> options, List<WorkspaceFolder> folders, JardisSession.SessionType sessionType) {
        // Each option is cast from the map, so a value that is not a String, such as a number for
        // user, throws ClassCastException.
        JardisSession jardisSession = new JardisSession();
        jardisSession.setSessionType(sessionType);
        if (options != null) {
            jardisSession.setUser((String) options.get("user"));
            jardisSession.setEnv((String) options.get("env"));
            jardisSession.setOsUser((String) options.get("osUser"));
            // Only a JSON true enables this. A missing key, false, or the string "true" all leave
            // it off.
            jardisSession.setEnableBackgroundIndexing(Boolean.TRUE.equals(options.get("enableBackgroundIndexing")));
            // The pattern is set only when present, and the session's value is left untouched
            // otherwise.
            if (options.get("backgroundIndexingFilePattern") != null) {
                jardisSession.setBackgroundIndexingFilePattern((String) options.get("backgroundIndexingFilePattern"));
            }
            jardisSession.setCheckSyntaxOfProgramsIncludingCopyOnCopyChanged(Boolean.TRUE.equals(options.get("checkSyntaxOfProgramsIncludingCopyOnCopyChanged")));
        }
        // Null folders leave the session's folders unset, while an empty list is set as it is.
        if (folders != null) {
            jardisSession.setUserWorkspaceFolders(folders);
        }
        return jardisSession;
    }

    /**
     * Writes and reads an LSP enum as the number that the specification gives it
     */
    private static class NumberEnumAdapter<E extends Enum<E>> extends TypeAdapter<E> {

        private final E[] constants;
        private final ToIntFunction<E> value;

        NumberEnumAdapter(E[] constants, ToIntFunction<E> value) {
            this.constants = constants;
            this.value = value;
        }

        @Override
        public void write(JsonWriter out, E constant) throws IOException {
            if (constant == null) {
                out.nullValue();
            } else {
                // Writes the mapped number, so MessageType.Warning is written as 2.
                out.value(value.applyAsInt(constant));
            }
        }

        @Override
        public E read(JsonReader in) throws IOException {
            // JSON null becomes a null constant, and it must be consumed with nextNull to keep the
            // reader in step.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            int number = in.nextInt();
            // A linear search over the constants. An unknown number such as 7 reads as null
            // instead of failing, while a non-integer token makes nextInt throw.
            return Arrays.stream(constants).filter(constant -> value.applyAsInt(constant) == number).findFirst().orElse(null);
        }
    }
}
