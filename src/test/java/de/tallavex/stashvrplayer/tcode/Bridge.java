/*
 * Test helper that plays the server page's part against the loopback bridge, one raw HTTP/1.1
 * exchange per socket. request builds the message, get and invoke add the Origin and bearer
 * headers, and pair trades a pairing nonce for a token. accepts and refuses probe a port so tests
 * can wait for listeners to come and go.
 */
package de.tallavex.stashvrplayer.tcode;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.LockSupport;

/** Test helper: plays the server page's part against the loopback bridge over raw HTTP/1.1. */
public final class Bridge {
    /**
     * Origin sent in every Origin header and envelope; tests open the activity on it so the bridge
     * accepts them.
     */
    public static final String ORIGIN = "https://stash.example";

    private Bridge() {
    }

    public static String send(String request) throws IOException {
        // readAllBytes returns only when the server closes the connection, so each response must
        // end with a close.
        try (Socket socket = new Socket("127.0.0.1", LoopbackHttpServer.DEFAULT_PORT)) {
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static boolean accepts(int port) {
        // Any successful connect counts as accepting; the socket is closed again at once.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException refused) {
            return false;
        }
    }

    /**
     * Waits up to 2 s until nothing accepts on the port: close() may return a moment before the kernel
     * drops the listener, and a bind in that moment fails. True once the port refuses.
     */
    public static boolean refuses(int port) {
        // Polls every 20 ms until the port refuses or two seconds pass.
        long end = System.currentTimeMillis() + 2000;
        while (accepts(port) && System.currentTimeMillis() < end) {
            LockSupport.parkNanos(20_000_000L);
        }
        return !accepts(port);
    }

    public static String request(String method, String target, String headers, String body) throws IOException {
        // Each header passed in must already end with CRLF; the extra CRLF ends the header block
        // before the body.
        return send(method + " " + target + " HTTP/1.1\r\nHost: 127.0.0.1:" + LoopbackHttpServer.DEFAULT_PORT + "\r\n"
                + headers + "\r\n" + body);
    }

    public static String get(String target, String token) throws IOException {
        // Without a token no Authorization header is sent, as for the pairing request.
        return request("GET", target, "Origin: " + ORIGIN + "\r\n"
                + (token == null ? "" : "Authorization: Bearer " + token + "\r\n"), "");
    }

    /** Trades a pairing nonce for the bearer token. */
    public static String pair(String nonce) throws IOException {
        String response = get("/v1/pair?nonce=" + nonce, null);
        int at = response.indexOf("\"token\":\"");
        // Skips the 9 chars of "token":" and takes the next 43 as the token, or returns null when
        // the field is absent.
        return at < 0 ? null : response.substring(at + 9, at + 52);
    }

    public static String invoke(String token, String command, String payload) throws IOException {
        // Content-Length counts UTF-8 bytes, not Java chars, so non-ASCII payloads still match the
        // body sent.
        String body = envelope(command, payload);
        return request("POST", "/v1/invoke", "Origin: " + ORIGIN + "\r\nAuthorization: Bearer " + token
                + "\r\nContent-Type: application/json\r\nContent-Length: "
                + body.getBytes(StandardCharsets.UTF_8).length + "\r\n", body);
    }

    public static String envelope(String command, String payload) {
        // The payload is inserted as raw JSON text, so callers pass e.g. "{}"; requestId and
        // protocol are fixed.
        return "{\"protocol\":\"stash-vr-tcode/1\",\"requestId\":\"r1\",\"origin\":\"" + ORIGIN
                + "\",\"command\":\"" + command + "\",\"payload\":" + payload + "}";
    }
}
