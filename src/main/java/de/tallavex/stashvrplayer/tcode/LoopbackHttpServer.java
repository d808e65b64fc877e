package de.tallavex.stashvrplayer.tcode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Minimaler lokaler HTTP/1.1-Server für die Browser-Brücke.
 */
public final class LoopbackHttpServer implements Closeable {

    public static final int DEFAULT_PORT = 28765;
    /**
     * Equals 104857600 bytes. readRequestHead answers any larger Content-Length with 413, and
     * readBody then allocates one array of exactly the accepted length.
     */
    public static final int MAX_BODY_BYTES = 100 * 1024 * 1024;

    /**
     * Per-line limits count the bytes before CRLF, as enforced in readLine. MAX_HEADER_BYTES caps
     * the whole head including every CRLF, as counted in readRequestHead.
     */
    private static final int MAX_REQUEST_LINE = 8192;
    private static final int MAX_HEADER_LINE = 8192;
    private static final int MAX_HEADER_BYTES = 32768;
    /**
     * Applied as SO_TIMEOUT to each client socket, so a read that stalls for 12 s fails with an
     * IOException and handle closes the connection silently. Because the worker is
     * single-threaded, such a stall also delays every queued request.
     */
    private static final int SOCKET_TIMEOUT_MS = 12000;

    private final NativeTCodeApi api;
    private final int port;
    private final String bearerToken;
    /**
     * One daemon thread, so requests are processed strictly in arrival order and this server never
     * calls the api concurrently.
     */
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor(daemonFactory("stash-vr-loopback-request"));
    /**
     * server and acceptThread are set in start and read under the monitor by issuePairingNonce and
     * close. closed is volatile because acceptLoop polls it from the accept thread.
     */
    private ServerSocket server;
    private Thread acceptThread;
    private volatile boolean closed;

    /**
     * Only synchronized methods touch these two fields. A null nonce means no pairing is pending.
     */
    private String pairingNonce;
    private long pairingExpiresAtMs;
    private static final long PAIRING_TTL_MS = 60_000;

    /**
     * The token must be exactly 43 characters from the base64url alphabet, the length of 32 bytes
     * encoded without padding. validCapability applies the same pattern to nonces.
     */
    public LoopbackHttpServer(final NativeTCodeApi api, final int port, final String bearerToken) {
        if (api == null) {
            throw new NullPointerException("api");
        }
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("port");
        }
        if (bearerToken == null || !bearerToken.matches("[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("bearerToken");
        }
        this.api = api;
        this.port = port;
        this.bearerToken = bearerToken;
    }

    public LoopbackHttpServer(final NativeTCodeApi api, final String bearerToken) {
        this(api, DEFAULT_PORT, bearerToken);
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        final ServerSocket candidate = new ServerSocket();
        // SO_REUSEADDR only takes effect when set before bind.
        candidate.setReuseAddress(true);
        candidate.bind(
                new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port),
                16);
        server = candidate;
        acceptThread = daemonFactory("stash-vr-loopback-accept").newThread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        });
        acceptThread.start();
    }

    /**
     * Each call replaces any pending nonce and restarts the 60-second window, so only the latest
     * nonce can pair. Its 32 random bytes encode to 43 characters, which matches validCapability.
     * Throws before start and after close.
     */
    public synchronized String issuePairingNonce() {
        if (server == null || closed) {
            throw new IllegalStateException("Die lokale TCode-Brücke ist nicht gestartet.");
        }
        final byte[] entropy = new byte[32];
        new SecureRandom().nextBytes(entropy);
        pairingNonce = Base64.getUrlEncoder().withoutPadding().encodeToString(entropy);
        pairingExpiresAtMs = System.currentTimeMillis() + PAIRING_TTL_MS;
        return pairingNonce;
    }

    /**
     * Runs on the accept thread until close sets closed. close then closes the server socket, so
     * accept throws; because closed is already true, the exception is not printed and the loop
     * ends. Connections from a non-loopback peer are closed unanswered.
     */
    private void acceptLoop() {
        while (!closed) {
            try {
                final Socket socket = server.accept();
                if (!socket.getInetAddress().isLoopbackAddress()) {
                    socket.close();
                    continue;
                }
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        handle(socket);
                    }
                });
            } catch (IOException exception) {
                if (!closed) {
                    exception.printStackTrace();
                }
            }
        }
    }

    private void handle(final Socket socket) {
        // try-with-resources closes the socket on every path, including each early return after
        // respond.
        try (Socket client = socket) {
            client.setSoTimeout(SOCKET_TIMEOUT_MS);
            final InputStream input = new BufferedInputStream(client.getInputStream());
            final OutputStream output = new BufferedOutputStream(client.getOutputStream());
            // A RequestException thrown while parsing is answered with its own status and JSON
            // message, without CORS headers.
            try {
                final Request request = readRequestHead(input);
                if (!api.trustedOrigin().equals(request.header("origin"))) {
                    respond(output, 403, "{\"error\":\"Origin ist nicht freigegeben.\"}", false, false);
                    return;
                }
                if (!("127.0.0.1:" + port).equals(request.header("host"))) {
                    respond(output, 403, "{\"error\":\"Ungültiger Loopback-Host.\"}", true, false);
                    return;
                }
                // Targets are matched as raw strings. The pair, capabilities and device-status
                // routes require a query, so "/v1/pair" without "?" goes through the bearer check
                // and ends in 404.
                final boolean pairingRequest = request.target.startsWith("/v1/pair?");
                final boolean deviceStatusRequest = request.target.startsWith("/v1/device-status?");
                // Only OPTIONS on these four targets counts as a preflight. OPTIONS on any other
                // target skips the bearer check, which gates only GET and POST, and ends in 404.
                if ("OPTIONS".equals(request.method)
                        && ("/v1/invoke".equals(request.target)
                        || request.target.startsWith("/v1/capabilities?")
                        || deviceStatusRequest
                        || pairingRequest)) {
                    final boolean capabilitiesPreflight = request.target.startsWith("/v1/capabilities?");
                    final boolean authenticatedGetPreflight = capabilitiesPreflight || deviceStatusRequest;
                    // For capabilities and device-status preflights, the origin query parameter
                    // must already name the trusted origin; the real GET repeats the same check.
                    if (authenticatedGetPreflight) {
                        final String queryOrigin = oneQueryValue(
                                request.target,
                                capabilitiesPreflight ? "/v1/capabilities" : "/v1/device-status",
                                "origin");
                        if (!api.trustedOrigin().equals(queryOrigin)) {
                            respond(output, 403, "{\"error\":\"Origin ist nicht freigegeben.\"}",
                                    true, false);
                            return;
                        }
                    } else if (pairingRequest && !validCapability(oneQueryValue(request.target, "/v1/pair", "nonce"))) {
                        respond(output, 403, "{\"error\":\"Pairing-Code ist ungültig.\"}", true, false);
                        return;
                    }
                    // A missing Access-Control-Request-Method header is tolerated; only a
                    // different method yields 405.
                    final String expectedMethod = authenticatedGetPreflight || pairingRequest ? "GET" : "POST";
                    final String preflightMethod = request.header("access-control-request-method");
                    if (preflightMethod != null && !expectedMethod.equalsIgnoreCase(preflightMethod)) {
                        respond(output, 405, "{\"error\":\"Preflight-Methode nicht erlaubt.\"}", true, false);
                        return;
                    }
                    if (!onlyAllowedPreflightHeaders(
                            request.header("access-control-request-headers"),
                            authenticatedGetPreflight,
                            pairingRequest)) {
                        respond(output, 403, "{\"error\":\"Preflight-Header nicht erlaubt.\"}", true, false);
                        return;
                    }
                    // With preflight set, respond sends the CORS headers and no body.
                    respond(output, 204, "", true, true);
                    return;
                }
                // Pairing needs no bearer; the nonce is its only credential. A successful request
                // returns the protocol name and the bearer token, and the nonce cannot be used
                // again.
                if ("GET".equals(request.method) && pairingRequest) {
                    final String presentedNonce = oneQueryValue(request.target, "/v1/pair", "nonce");
                    if (!consumePairingNonce(presentedNonce)) {
                        respond(output, 401,
                                "{\"error\":\"Pairing-Code ist ungültig oder abgelaufen.\"}",
                                true, false);
                        return;
                    }
                    respond(output, 200,
                            "{\"protocol\":\"" + NativeTCodeApi.PROTOCOL + "\",\"token\":\""
                                    + bearerToken + "\"}",
                            true, false);
                    return;
                } else if (("GET".equals(request.method) || "POST".equals(request.method))
                        && !hasValidBearer(request.header("authorization"))) {
                    respond(output, 401,
                            "{\"error\":\"Authentifizierung erforderlich.\"}", true, false);
                    return;
                }

                // The origin query parameter is checked again, e.g. "/v1/capabilities?origin="
                // followed by the URL-encoded origin. Any extra parameter makes oneQueryValue
                // return null, which leads to 403.
                if ("GET".equals(request.method) && request.target.startsWith("/v1/capabilities?")) {
                    final String queryOrigin = oneQueryValue(request.target, "/v1/capabilities", "origin");
                    if (!api.trustedOrigin().equals(queryOrigin)) {
                        respond(output, 403, "{\"error\":\"Origin ist nicht freigegeben.\"}", true, false);
                        return;
                    }
                    respond(output, 200, api.capabilities(), true, false);
                } else if ("GET".equals(request.method) && deviceStatusRequest) {
                    final String queryOrigin = oneQueryValue(request.target, "/v1/device-status", "origin");
                    if (!api.trustedOrigin().equals(queryOrigin)) {
                        respond(output, 403, "{\"error\":\"Origin ist nicht freigegeben.\"}", true, false);
                        return;
                    }
                    respond(output, 200, api.deviceStatus(), true, false);
                } else if ("POST".equals(request.method) && "/v1/invoke".equals(request.target)) {
                    // The value is lower-cased before matching, so "Application/JSON;
                    // Charset=UTF-8" passes while "application/json; charset=iso-8859-1" gets 415.
                    // The check runs before any body byte is read.
                    final String contentType = request.header("content-type");
                    if (contentType == null
                            || !contentType.toLowerCase(Locale.US)
                            .matches("application/json(?:\\s*;\\s*charset=utf-8)?")) {
                        respond(output, 415,
                                "{\"error\":\"Content-Type muss application/json sein.\"}",
                                true, false);
                        return;
                    }
                    // A POST without Content-Length has already failed with 411 in
                    // readRequestHead. The body is decoded as UTF-8 and passed whole to
                    // api.invoke, whose result becomes the response body.
                    final byte[] body = readBody(input, request.contentLength);
                    final String bodyText = new String(body, StandardCharsets.UTF_8);
                    respond(output, 200, api.invoke(bodyText), true, false);
                } else {
                    respond(output, 404, "{\"error\":\"Nicht gefunden.\"}", true, false);
                }
            } catch (RequestException exception) {
                respond(output, exception.status, exception.getMessage(), false, false);
            }
        } catch (IOException exception) {
            // Clients can disconnect during normal browser operation.
        }
    }

    /**
     * The request line must have exactly three space-separated parts: an upper-case method, a
     * target and "HTTP/1.1". Splitting with -1 keeps empty parts, so a double or trailing space
     * gives the wrong count and 400. Header names are lower-cased and must be unique, so a
     * repeated header, such as two Content-Length lines, is rejected rather than merged.
     */
    private static Request readRequestHead(final InputStream input) throws IOException, RequestException {
        final String requestLine = readLine(input, MAX_REQUEST_LINE);
        final String[] parts = requestLine.split(" ", -1);
        if (parts.length != 3 || !"HTTP/1.1".equals(parts[2])
                || !parts[0].matches("[A-Z]+") || parts[1].length() < 1) {
            throw new RequestException(400, "{\"error\":\"Ungültige HTTP-Anfrage.\"}");
        }
        final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
        // total starts at the request line plus its CRLF and adds each line plus 2, including the
        // blank last line. E.g. a 40-byte request line and two 100-byte headers give 42 + 102 +
        // 102 + 2 = 248.
        int total = requestLine.length() + 2;
        for (;;) {
            final String line = readLine(input, MAX_HEADER_LINE);
            total += line.length() + 2;
            if (total > MAX_HEADER_BYTES) {
                throw new RequestException(431, "{\"error\":\"HTTP-Header zu groß.\"}");
            }
            if (line.length() == 0) {
                break;
            }
            final int colon = line.indexOf(':');
            if (colon < 1) {
                throw new RequestException(400, "{\"error\":\"Ungültiger HTTP-Header.\"}");
            }
            final String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
            final String value = line.substring(colon + 1).trim();
            if (!name.matches("[a-z0-9!#$%&'*+.^_`|~-]+") || headers.containsKey(name)) {
                throw new RequestException(400, "{\"error\":\"Doppelter oder ungültiger HTTP-Header.\"}");
            }
            headers.put(name, value);
        }
        // Transfer-Encoding is refused whatever its value, so the body length comes only from
        // Content-Length.
        if (headers.containsKey("transfer-encoding")) {
            throw new RequestException(400, "{\"error\":\"Chunked Requests werden nicht akzeptiert.\"}");
        }
        int contentLength = 0;
        final String contentLengthHeader = headers.get("content-length");
        if (contentLengthHeader != null) {
            try {
                // Parsed as long so that values beyond int range still reach the range check.
                // Negative values and anything above MAX_BODY_BYTES get 413, which keeps the int
                // cast lossless. A GET without Content-Length gets 0.
                final long parsed = Long.parseLong(contentLengthHeader);
                if (parsed < 0 || parsed > MAX_BODY_BYTES) {
                    throw new RequestException(413, "{\"error\":\"Anfrage ist größer als 100 MiB.\"}");
                }
                contentLength = (int) parsed;
            } catch (NumberFormatException exception) {
                throw new RequestException(400, "{\"error\":\"Content-Length ist ungültig.\"}");
            }
        } else if ("POST".equals(parts[0])) {
            throw new RequestException(411, "{\"error\":\"Content-Length fehlt.\"}");
        }
        return new Request(parts[0], parts[1], headers, contentLength);
    }

    /**
     * Loops because read may return fewer bytes than asked. If the stream ends early, the
     * EOFException is swallowed by handle and no response is sent. A length of 0 returns an empty
     * array without reading.
     */
    private static byte[] readBody(final InputStream input, final int length) throws IOException {
        final byte[] body = new byte[length];
        int offset = 0;
        while (offset < body.length) {
            final int read = input.read(body, offset, body.length - offset);
            if (read < 0) {
                throw new EOFException("Incomplete request body");
            }
            offset += read;
        }
        return body;
    }

    /**
     * Reads byte by byte up to CRLF and returns the bytes before it as US-ASCII. A bare LF, a NUL,
     * or a CR not followed by LF yields 400. The size test runs before each write, so a line may
     * hold exactly maximum bytes, and one more gives 431. End of stream before CRLF throws
     * EOFException.
     */
    private static String readLine(final InputStream input, final int maximum)
            throws IOException, RequestException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean cr = false;
        for (;;) {
            final int value = input.read();
            if (value < 0) {
                throw new EOFException("Unexpected EOF");
            }
            if (cr) {
                if (value != '\n') {
                    throw new RequestException(400, "{\"error\":\"HTTP-Zeilenende ist ungültig.\"}");
                }
                return new String(out.toByteArray(), StandardCharsets.US_ASCII);
            }
            if (value == '\r') {
                cr = true;
                continue;
            }
            if (value == '\n' || value == 0) {
                throw new RequestException(400, "{\"error\":\"HTTP-Zeile ist ungültig.\"}");
            }
            if (out.size() >= maximum) {
                throw new RequestException(431, "{\"error\":\"HTTP-Zeile zu groß.\"}");
            }
            out.write(value);
        }
    }

    /**
     * Every status this class sends has its reason phrase; anything else would be labelled
     * "Error". Content-Length always gives the body's UTF-8 length, but the body bytes are not
     * written when preflight is true. With cors, Access-Control-Allow-Origin names the single
     * trusted origin, and Vary marks the answer as depending on the request's Origin and preflight
     * headers.
     */
    private void respond(
            final OutputStream output,
            final int status,
            final String body,
            final boolean cors,
            final boolean preflight) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        final String reason;
        if (status == 200) {
            reason = "OK";
        } else if (status == 204) {
            reason = "No Content";
        } else if (status == 400) {
            reason = "Bad Request";
        } else if (status == 401) {
            reason = "Unauthorized";
        } else if (status == 403) {
            reason = "Forbidden";
        } else if (status == 404) {
            reason = "Not Found";
        } else if (status == 405) {
            reason = "Method Not Allowed";
        } else if (status == 411) {
            reason = "Length Required";
        } else if (status == 413) {
            reason = "Payload Too Large";
        } else if (status == 415) {
            reason = "Unsupported Media Type";
        } else if (status == 431) {
            reason = "Request Header Fields Too Large";
        } else {
            reason = "Error";
        }
        final StringBuilder headers = new StringBuilder();
        headers.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        headers.append("Cache-Control: no-store\r\n");
        headers.append("Content-Type: application/json; charset=utf-8\r\n");
        headers.append("Content-Length: ").append(bytes.length).append("\r\n");
        headers.append("Connection: close\r\n");
        if (cors) {
            headers.append("Access-Control-Allow-Origin: ").append(api.trustedOrigin()).append("\r\n");
            headers.append("Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n");
            headers.append("Access-Control-Allow-Headers: authorization, content-type\r\n");
            headers.append("Access-Control-Allow-Private-Network: true\r\n");
            headers.append("Vary: Origin, Access-Control-Request-Method, Access-Control-Request-Headers\r\n");
        }
        headers.append("\r\n");
        output.write(headers.toString().getBytes(StandardCharsets.US_ASCII));
        if (!preflight && bytes.length > 0) {
            output.write(bytes);
        }
        output.flush();
    }

    /**
     * The prefix "Bearer " is case-sensitive and has exactly one space. The rest must equal the
     * token byte for byte under MessageDigest.isEqual, which returns false when the lengths
     * differ.
     */
    private boolean hasValidBearer(final String authorization) {
        final String prefix = "Bearer ";
        if (authorization == null || !authorization.startsWith(prefix)) {
            return false;
        }
        final byte[] expected = bearerToken.getBytes(StandardCharsets.US_ASCII);
        final byte[] actual = authorization.substring(prefix.length())
                .getBytes(StandardCharsets.US_ASCII);
        return MessageDigest.isEqual(expected, actual);
    }

    /**
     * Synchronized with issuePairingNonce, so a nonce can succeed at most once. An expired nonce
     * is cleared even if the candidate is wrong, e.g. one issued at t and presented at t + 60001
     * ms. A correct nonce is cleared, so a replay gets 401; a wrong but well-formed candidate
     * leaves the pending nonce usable.
     */
    private synchronized boolean consumePairingNonce(final String candidate) {
        if (!validCapability(candidate) || pairingNonce == null) {
            return false;
        }
        if (System.currentTimeMillis() > pairingExpiresAtMs) {
            pairingNonce = null;
            pairingExpiresAtMs = 0L;
            return false;
        }
        final boolean accepted = MessageDigest.isEqual(
                pairingNonce.getBytes(StandardCharsets.US_ASCII),
                candidate.getBytes(StandardCharsets.US_ASCII));
        if (accepted) {
            pairingNonce = null;
            pairingExpiresAtMs = 0L;
        }
        return accepted;
    }

    /**
     * Requires 43 characters from the base64url alphabet, the shape of both nonces and the bearer
     * token.
     */
    private static boolean validCapability(final String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{43}");
    }

    /**
     * Pairing preflights may request no extra headers. For the other routes, each allowed name may
     * appear only once; a repeat or any other name fails. E.g. "authorization" alone passes only
     * for the capabilities and device-status preflights, and "authorization, content-type" passes
     * only for the invoke preflight.
     */
    private static boolean onlyAllowedPreflightHeaders(
            final String value,
            final boolean authenticatedGetPreflight,
            final boolean pairingPreflight) {
        if (pairingPreflight) {
            return value == null || value.trim().isEmpty();
        }
        if (value == null) {
            return false;
        }
        boolean seenAuthorization = false;
        boolean seenContentType = false;
        for (String part : value.split(",")) {
            final String name = part.trim().toLowerCase(Locale.US);
            if ("authorization".equals(name) && !seenAuthorization) {
                seenAuthorization = true;
            } else if ("content-type".equals(name) && !seenContentType) {
                seenContentType = true;
            } else {
                return false;
            }
        }
        // Authorization is always required; content-type only for the POST preflight.
        return seenAuthorization && authenticatedGetPreflight != seenContentType;
    }

    /**
     * Returns a value only when the path matches and the query holds exactly one parameter, named
     * wanted. E.g. "/v1/pair?nonce=abc" gives "abc", while "/v1/pair?nonce=abc&x=1", "/v1/pair?"
     * and any target containing '#' give null. Names and values are percent-decoded before
     * comparison, and a decoding failure also yields null.
     */
    private static String oneQueryValue(
            final String target,
            final String pathWanted,
            final String wanted) {
        final int question = target.indexOf('?');
        if (question < 0 || target.indexOf('#') >= 0) {
            return null;
        }
        final String path = target.substring(0, question);
        if (!pathWanted.equals(path)) {
            return null;
        }
        final String query = target.substring(question + 1);
        String value = null;
        for (String item : query.split("&", -1)) {
            final int separator = item.indexOf('=');
            if (separator < 0) {
                return null;
            }
            final String name = decode(item.substring(0, separator));
            final String decoded = decode(item.substring(separator + 1));
            if (name == null || decoded == null || !wanted.equals(name) || value != null) {
                return null;
            }
            value = decoded;
        }
        return value;
    }

    /**
     * URLDecoder turns '+' into a space and throws on a malformed percent escape; any such
     * exception becomes null.
     */
    private static String decode(final String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (final Exception exception) {
            return null;
        }
    }

    /**
     * Daemon threads let the JVM exit even if close is never called.
     */
    private static ThreadFactory daemonFactory(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable runnable) {
                final Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    /**
     * closed is set before the server socket is closed, so acceptLoop treats the resulting accept
     * exception as shutdown. shutdownNow interrupts the worker, and queued requests are not run. A
     * repeated call returns early.
     */
    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        if (server != null) {
            server.close();
        }
        worker.shutdownNow();
    }

    /**
     * Holds the parsed request head. Header keys are lower-case, so header() must be called with
     * lower-case names, as handle does.
     */
    private static final class Request {
        final String method;
        final String target;
        final Map<String, String> headers;
        final int contentLength;

        Request(
                final String method,
                final String target,
                final Map<String, String> headers,
                final int contentLength) {
            this.method = method;
            this.target = target;
            this.headers = headers;
            this.contentLength = contentLength;
        }

        String header(final String name) {
            return headers.get(name);
        }
    }

    /**
     * status is the HTTP status to send, and the message is the ready JSON body that handle
     * writes.
     */
    private static final class RequestException extends Exception {
        final int status;

        RequestException(final int status, final String message) {
            super(message);
            this.status = status;
        }
    }
}
