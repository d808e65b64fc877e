/*
 * Runs a TCP server on all IPv4 interfaces that pushes the engine's player-state packet to every
 * connected client about every 200 ms. start binds the socket and starts an accept thread; each
 * accepted client gets its own daemon thread running serve, which writes packets and reads and
 * discards what the client sends. Packets are a 4-byte little-endian length followed by UTF-8
 * JSON. The clients set, the closed flag and the server field are shared between these threads.
 */
package de.tallavex.stashvrplayer.tcode;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Lokaler DeoVR-Remote-Server. Sendet periodisch den Player-Zustand aus
 * TCodeEngine.deoVrPlayerPacket() als längenpräfixierte JSON-Pakete an
 * verbundene Clients; eingehende Pakete werden gelesen und verworfen.
 */
public final class DeoVrRemoteServer implements Closeable {
    public static final int DEFAULT_PORT = 23554;

    private static final long UPDATE_INTERVAL_MS = 200L;
    /**
     * Used both as the accept backlog and as the limit on concurrently served clients.
     */
    private static final int MAX_CLIENTS = 8;
    /**
     * Largest incoming body accepted, 1 MiB; a larger length header ends that client's connection.
     */
    private static final int MAX_PACKET_BYTES = 1024 * 1024;

    private final TCodeEngine engine;
    private final int requestedPort;
    /**
     * The set is synchronized, but iterating it still needs a lock on the set itself, which the
     * accept loop and close take.
     */
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<>());

    private volatile boolean closed;
    private ServerSocket server;
    private Thread acceptThread;

    DeoVrRemoteServer(TCodeEngine engine, int port) {
        if (engine == null) {
            throw new IllegalArgumentException("engine fehlt");
        }
        // Port 0 is allowed and lets the system pick a free port, which localPort then reports.
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("port ist ungültig");
        }
        this.engine = engine;
        this.requestedPort = port;
    }

    public DeoVrRemoteServer(TCodeEngine engine) {
        this(engine, DEFAULT_PORT);
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        closed = false;
        ServerSocket candidate = new ServerSocket();
        // SO_REUSEADDR must be set before bind to take effect; it lets a restart bind the port
        // while old connections linger.
        candidate.setReuseAddress(true);
        try {
            // Lauscht auf allen IPv4-Interfaces.
            candidate.bind(new InetSocketAddress("0.0.0.0", requestedPort), MAX_CLIENTS);
        } catch (IOException error) {
            // On a failed bind the socket is closed and server stays null, so start can be
            // retried.
            try {
                candidate.close();
            } catch (IOException ignored) {
            }
            throw error;
        }
        server = candidate;

        acceptThread = daemon("stash-vr-deovr-accept", () -> acceptLoop(candidate));
        acceptThread.start();
    }

    synchronized int localPort() {
        return server == null ? -1 : server.getLocalPort();
    }

    private void acceptLoop(ServerSocket socket) {
        // The loop keeps to the socket it was started with, so after close() it ends even when a
        // start() has already reset closed and bound a new socket.
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                client.setTcpNoDelay(true);
                client.setKeepAlive(true);
                synchronized (clients) {
                    if (clients.size() >= MAX_CLIENTS) {
                        client.close();
                        continue;
                    }
                    clients.add(client);
                }
                daemon("stash-vr-deovr-client", () -> serve(client)).start();
            } catch (IOException error) {
                // Any accept failure while this socket is still the server's shuts down the whole
                // server, including all clients. After close(), accept fails on the closed socket
                // and the loop ends.
                closeQuietly(socket);
            }
        }
    }

    private void serve(Socket client) {
        try {
            // The 500 ms timeout bounds each read in drainPacket; a client that stalls mid-packet
            // gets a SocketTimeoutException, an IOException, and is disconnected.
            client.setSoTimeout(500);
            InputStream input = client.getInputStream();
            OutputStream output = client.getOutputStream();
            // Zero sends the first packet at once; a write at now = 1000 sets nextUpdate to 1200,
            // and passes in between only check input.
            long nextUpdate = 0L;

            // Checking closed ends the loop after close even before this client socket is closed.
            while (!closed && !client.isClosed()) {
                long now = System.currentTimeMillis();
                if (now >= nextUpdate) {
                    writePacket(output, engine.deoVrPlayerPacket());
                    nextUpdate = now + UPDATE_INTERVAL_MS;
                }

                // Vom Client gesendete Pakete werden erst gelesen, wenn ein vollständiger Header vorliegt.
                if (input.available() >= 4) {
                    drainPacket(input);
                }
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } catch (IOException disconnected) {
            // Ein getrennter Client stoppt die Engine nicht.
        } finally {
            clients.remove(client);
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void writePacket(OutputStream output, Map<String, Object> packet) throws IOException {
        byte[] body = MiniJson.stringify(packet).getBytes(StandardCharsets.UTF_8);
        // The length goes out low byte first: a 300-byte body gives 0x2C, 0x01, 0x00, 0x00.
        output.write(body.length & 0xff);
        output.write((body.length >>> 8) & 0xff);
        output.write((body.length >>> 16) & 0xff);
        output.write((body.length >>> 24) & 0xff);
        output.write(body);
        output.flush();
    }

    private static void drainPacket(InputStream input) throws IOException {
        byte[] header = new byte[4];
        readFully(input, header);
        int length = (header[0] & 0xff)
                | ((header[1] & 0xff) << 8)
                | ((header[2] & 0xff) << 16)
                | ((header[3] & 0xff) << 24);
        // A length with the top bit set is negative as an int and is rejected like an oversized
        // one.
        if (length < 0 || length > MAX_PACKET_BYTES) {
            throw new IOException("DeoVR-Paket ist zu groß.");
        }
        readFully(input, new byte[length]);
    }

    private static void readFully(InputStream input, byte[] target) throws IOException {
        int offset = 0;
        while (offset < target.length) {
            // A single read may return fewer bytes than requested, so this loops until the array
            // is full.
            int read = input.read(target, offset, target.length - offset);
            if (read < 0) {
                throw new EOFException("DeoVR-Verbindung wurde geschlossen.");
            }
            offset += read;
        }
    }

    private static Thread daemon(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Closes the server only while socket is still its own, so a server started since then is
     * left alone.
     */
    private synchronized void closeQuietly(ServerSocket socket) {
        if (server != socket) {
            return;
        }
        try {
            close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // Set first so that client loops stop on their next check.
        closed = true;
        IOException failure = null;
        if (server != null) {
            try {
                // Closing the server socket makes the blocked accept throw, which ends the accept
                // loop.
                server.close();
            } catch (IOException closeError) {
                failure = closeError;
            }
        }
        synchronized (clients) {
            for (Socket client : clients) {
                // Every client socket is closed even after a failure, ending its pending read or
                // write; only the first error is kept and thrown at the end.
                try {
                    client.close();
                } catch (IOException closeError) {
                    if (failure == null) {
                        failure = closeError;
                    }
                }
            }
            clients.clear();
        }
        // Resetting server lets a later start bind a new socket; the client threads are not
        // joined.
        server = null;
        acceptThread = null;
        if (failure != null) {
            throw failure;
        }
    }
}
