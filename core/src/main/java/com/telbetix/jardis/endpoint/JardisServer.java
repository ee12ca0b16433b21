/*
 * Listens on a TCP port and, for each accepted socket, reads the first message to decide whether
 * the connection speaks LSP (it has "jsonrpc") or DAP (it has "command"). It then builds the
 * matching connection around a new handler instance of the class set in the configuration. The
 * constructor binds the socket, so the port is taken before start, which only launches the
 * acceptor thread. Open connections sit in a list shared by the connection threads,
 * dispatchConsumableMessage and shutdown. Shutdown closes the server socket, which ends the accept
 * loop, and then closes each listed connection.
 */
package com.telbetix.jardis.endpoint;

import com.google.gson.JsonObject;
import com.telbetix.jardis.core.Message;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The TCP server: each connection carries LSP or DAP, as its first message tells
 */
public class JardisServer implements JardisEndPoint {

    private static final Logger LOGGER = LoggerFactory.getLogger(JardisServer.class);

    private final JardisServerConfiguration configuration;
    private final ServerSocket serverSocket;
    /**
     * Copy-on-write, so dispatchConsumableMessage and shutdown can iterate while connection
     * threads add and remove entries, without a ConcurrentModificationException.
     */
    private final List<JardisConnection> connections = new CopyOnWriteArrayList<>();

    public JardisServer(JardisServerConfiguration configuration) throws IOException {
        this.configuration = configuration;
        // Binding here makes the constructor throw at once when the port is in use; a configured
        // port of 0 lets the system pick one.
        this.serverSocket = new ServerSocket(configuration.getPort());
    }

    @Override
    public JardisServerConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * @return the port the server listens on
     */
    public int getPort() {
        // The bound port, which differs from the configured one when that is 0.
        return serverSocket.getLocalPort();
    }

    @Override
    public void start() throws IOException {
        // The acceptor is not a daemon thread, so it keeps the JVM running until shutdown closes
        // the server socket.
        Thread acceptor = new Thread(this::accept, configuration.getName() + "-acceptor");
        acceptor.start();
        LOGGER.info("{} listening on port {}", configuration.getName(), getPort());
    }

    @Override
    public void shutdown() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            LOGGER.error("Cannot close the server socket", e);
        }
        connections.forEach(JardisConnection::close);
    }

    @Override
    public boolean dispatchConsumableMessage(Message message) {
        for (JardisConnection connection : connections) {
            // Only DAP connections are offered the message, in list order; the first handler that
            // consumes it stops the search.
            if (connection instanceof DapConnection && ((DapConnection) connection).getHandler().consume(message)) {
                return true;
            }
        }
        return false;
    }

    void remove(JardisConnection connection) {
        connections.remove(connection);
    }

    private void accept() {
        // Closing the server socket makes accept throw, and the loop then exits on this check.
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                // Named after the remote port; daemon threads so open connections alone do not
                // keep the JVM alive.
                Thread reader = new Thread(() -> serve(socket), configuration.getName() + "-connection-" + socket.getPort());
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // After shutdown the exception from accept is expected and is not logged.
                if (!serverSocket.isClosed()) {
                    LOGGER.error("Cannot accept a connection", e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try {
            // The first message is passed on to run below so that it still gets handled after
            // being used to pick the protocol.
            JsonObject first = JardisConnection.readMessage(socket.getInputStream());
            JardisConnection connection;
            if (first == null) {
                socket.close();
                return;
            } else if (first.has("jsonrpc")) {
                // Each connection gets its own handler, made through the no-argument constructor;
                // a handler class without an accessible one fails here, and the catch below closes
                // the socket.
                connection = new LspConnection(this, socket, configuration.getLspHandler().getDeclaredConstructor().newInstance());
            } else if (first.has("command")) {
                connection = new DapConnection(this, socket, configuration.getDapHandler().getDeclaredConstructor().newInstance());
            } else {
                LOGGER.error("Neither LSP nor DAP: {}", first);
                socket.close();
                return;
            }
            // Added before run so the connection can take dispatched messages while it runs.
            connections.add(connection);
            connection.run(first);
        } catch (Exception e) {
            LOGGER.error("Cannot serve the connection", e);
            try {
                socket.close();
            } catch (IOException ex) {
                LOGGER.error("Cannot close the connection", ex);
            }
        }
    }
}
