package com.telbetix.jardis.endpoint;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A client of the tests, as an editor talks to the server: LSP or DAP over a socket. It keeps every message that is
 * not the answer to one of its requests, and answers the requests of the server with null, or with a responder's result.
 */
public class JardisTestClient implements AutoCloseable {

    /**
     * The limit applies to each await separately.
     */
    private static final long TIMEOUT_MILLIS = 20000;

    private final Socket socket;
    private final AtomicInteger ids = new AtomicInteger();
    /**
     * Guarded by its own monitor, which also carries the wait and notify between the reader and
     * await.
     */
    private final List<JsonObject> received = new ArrayList<>();
    /**
     * Concurrent, because tests register responders while the reader thread looks them up.
     */
    private final Map<String, Function<JsonElement, JsonElement>> responders = new ConcurrentHashMap<>();

    public JardisTestClient(int port) throws IOException {
        socket = new Socket("localhost", port);
        Thread reader = new Thread(this::read, "JardisTestClient");
        reader.setDaemon(true);
        reader.start();
    }

    public static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Answers the server's requests of a method with the responder's result of their params
     */
    public void respond(String method, Function<JsonElement, JsonElement> responder) {
        responders.put(method, responder);
    }

    /**
     * Sends an LSP request and waits for its answer
     */
    public JsonObject request(String method, String params) throws IOException {
        int id = ids.incrementAndGet();
        // The method is put into the JSON text as is, so it must hold no quote or backslash.
        JsonObject request = json("{\"jsonrpc\": \"2.0\", \"method\": \"" + method + "\"}");
        request.addProperty("id", id);
        // A null params is sent as JSON null.
        request.add("params", params == null ? JsonNull.INSTANCE : JsonParser.parseString(params));
        write(request);
        // The server's own requests also carry an id, so only messages without a method count as
        // the answer.
        return await(message -> message.has("id") && !message.has("method") && message.get("id").getAsInt() == id);
    }

    public void notify(String method, String params) throws IOException {
        JsonObject notification = json("{\"jsonrpc\": \"2.0\", \"method\": \"" + method + "\"}");
        // params must not be null here, since parsing a null string throws.
        notification.add("params", JsonParser.parseString(params));
        write(notification);
    }

    /**
     * Sends a DAP request and waits for its response
     */
    public JsonObject dap(String command, String arguments) throws IOException {
        int seq = ids.incrementAndGet();
        // The command is put into the JSON text as is, so it must hold no quote or backslash.
        JsonObject request = json("{\"type\": \"request\", \"command\": \"" + command + "\"}");
        request.addProperty("seq", seq);
        if (arguments != null) {
            request.add("arguments", JsonParser.parseString(arguments));
        }
        write(request);
        // The DAP response is matched by request_seq, not by its own seq.
        return await(message -> "response".equals(string(message, "type")) && message.get("request_seq").getAsInt() == seq);
    }

    /**
     * Waits for a message that the server sent and takes it, so that the next await finds the following ones
     */
    public JsonObject await(Predicate<JsonObject> matching) {
        // The deadline is fixed once, so messages that do not match and spurious wakeups never
        // extend it.
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        synchronized (received) {
            while (true) {
                for (JsonObject message : received) {
                    if (matching.test(message)) {
                        // The method returns right after the removal, so the iteration never
                        // continues over the changed list.
                        received.remove(message);
                        return message;
                    }
                }
                long wait = end - System.currentTimeMillis();
                if (wait <= 0) {
                    throw new AssertionError("No message matching within " + TIMEOUT_MILLIS + " ms; received: " + received);
                }
                try {
                    // wait releases the lock so the reader can add messages. Its notifyAll wakes
                    // this loop to search again.
                    received.wait(wait);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /**
     * Waits for an LSP notification or request of the server
     */
    public JsonObject awaitMethod(String method) {
        return await(message -> method.equals(string(message, "method")));
    }

    /**
     * Waits for a DAP event
     */
    public JsonObject awaitEvent(String event) {
        return await(message -> event.equals(string(message, "event")));
    }

    /**
     * @return the messages received and not yet taken
     */
    public List<JsonObject> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public static String string(JsonObject message, String member) {
        return message.has(member) && message.get(member).isJsonPrimitive() ? message.get(member).getAsString() : null;
    }

    private void read() {
        try {
            JsonObject message;
            while ((message = JardisConnection.readMessage(socket.getInputStream())) != null) {
                // Server requests are answered at once, before any test awaits them. They are
                // stored as well, so awaitMethod can still find them.
                if (message.has("method") && message.has("id")) {
                    Function<JsonElement, JsonElement> responder = responders.get(message.get("method").getAsString());
                    JsonObject response = json("{\"jsonrpc\": \"2.0\"}");
                    response.add("id", message.get("id"));
                    // With no responder registered, the answer is a null result.
                    response.add("result", responder == null ? JsonNull.INSTANCE : responder.apply(message.get("params")));
                    write(response);
                }
                synchronized (received) {
                    received.add(message);
                    received.notifyAll();
                }
            }
        } catch (IOException e) {
            // the connection is closed
        }
    }

    /**
     * Synchronized, so answers written by the reader and requests written by the test never
     * interleave their frames.
     */
    private synchronized void write(JsonObject message) throws IOException {
        byte[] content = message.toString().getBytes(StandardCharsets.UTF_8);
        // Content-Length counts UTF-8 bytes, not characters. For example, "é" counts 2.
        socket.getOutputStream().write(("Content-Length: " + content.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        socket.getOutputStream().write(content);
        socket.getOutputStream().flush();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
