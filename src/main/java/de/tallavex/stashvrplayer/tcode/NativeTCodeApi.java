/*
 * Validates JSON requests from the WebView and turns them into calls on the TCode engine,
 * answering with a JSON envelope instead of letting a RuntimeException escape. The trusted origin
 * is checked once at construction by validateHttpsOrigin and afterwards compared by plain string
 * equality against each request's origin field. invoke parses the envelope and checks its exact
 * field set, request id, protocol, origin and command in that order. It then passes the command
 * and payload map to the engine. capabilities and deviceStatus build read-only JSON snapshots, the
 * latter from a DeviceStatus whose update method is called by the owner of that object.
 */
package de.tallavex.stashvrplayer.tcode;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Strict WebView-to-native TCode contract.
 *
 * <p>Each request carries a request identifier, names an allow-listed command with one object-valued payload, and
 * must name the trusted origin configured by the running app.
 */
public final class NativeTCodeApi {
    /**
     * Written into every capabilities, device status and response envelope, and each request must
     * carry exactly this value.
     */
    public static final String PROTOCOL = "stash-vr-tcode/1";
    public static final String APP_VERSION = "1.5.20";
    /**
     * Allow-list checked by invoke before the engine is called; capabilities publishes a copy of
     * it in this order.
     */
    public static final List<String> COMMANDS = Collections.unmodifiableList(Arrays.asList(
            "configure", "load", "state", "unload", "axes", "status", "discover"
    ));

    private final TCodeEngine engine;
    private final String trustedOrigin;
    private final DeviceStatus deviceStatus;

    /**
     * Uses a fresh DeviceStatus that this class offers no way to update, so deviceStatus() reports
     * null levels and a null timestamp.
     */
    public NativeTCodeApi(TCodeEngine engine, String trustedOrigin) {
        this(engine, trustedOrigin, new DeviceStatus());
    }

    public NativeTCodeApi(TCodeEngine engine, String trustedOrigin, DeviceStatus deviceStatus) {
        if (engine == null) {
            throw new NullPointerException("engine");
        }
        if (deviceStatus == null) {
            throw new NullPointerException("deviceStatus");
        }
        this.engine = engine;
        // Construction fails with IllegalArgumentException unless the origin is already in
        // canonical https form, which lets invoke compare with equals.
        this.trustedOrigin = validateHttpsOrigin(trustedOrigin);
        this.deviceStatus = deviceStatus;
    }

    public String trustedOrigin() {
        return trustedOrigin;
    }

    public String capabilities() {
        LinkedHashMap<String, Object> value = new LinkedHashMap<String, Object>();
        value.put("protocol", PROTOCOL);
        value.put("trustedOrigin", trustedOrigin);
        value.put("transport", "udp");
        value.put("commands", new ArrayList<String>(COMMANDS));
        value.put("appVersion", APP_VERSION);
        return MiniJson.stringify(value);
    }

    public String deviceStatus() {
        LinkedHashMap<String, Object> value = new LinkedHashMap<String, Object>();
        value.put("protocol", PROTOCOL);
        value.put("appVersion", APP_VERSION);
        // Each level is an Integer from 0 to 100, or null when unknown; updatedAtMs is null until
        // the first update.
        value.put("headsetBatteryLevel", deviceStatus.headsetBatteryLevel());
        value.put("leftControllerBatteryLevel", deviceStatus.leftControllerBatteryLevel());
        value.put("rightControllerBatteryLevel", deviceStatus.rightControllerBatteryLevel());
        value.put("updatedAtMs", deviceStatus.updatedAtMs());
        return MiniJson.stringify(value);
    }

    public String invoke(String source) {
        // Stays at its initial value until the id has passed validation, so failures caused by the
        // envelope shape or the id itself echo no part of the input.
        String requestId = "";
        try {
            Map<String, Object> envelope = object(MiniJson.parse(source), "Envelope");
            // Rejects envelopes with any missing or extra key before any value is read.
            exact(envelope, "protocol", "requestId", "origin", "command", "payload");
            // Validated before the other fields so that protocol, origin, command and payload
            // errors can already echo this id.
            requestId = text(envelope.get("requestId"), "requestId", 1, 128);
            // Beyond a length of 1 to 128 and no surrounding whitespace, only letters, digits,
            // dot, underscore, colon and hyphen are allowed.
            if (!requestId.matches("[A-Za-z0-9._:-]+")) {
                throw new IllegalArgumentException("requestId ist ungültig.");
            }
            if (!PROTOCOL.equals(envelope.get("protocol"))) {
                throw new IllegalArgumentException("Unbekanntes natives TCode-Protokoll.");
            }
            // Also rejects a non-string origin, because a String never equals an object of another
            // type.
            if (!trustedOrigin.equals(envelope.get("origin"))) {
                throw new IllegalArgumentException("Origin ist nicht freigegeben.");
            }
            String command = text(envelope.get("command"), "command", 1, 32);
            if (!COMMANDS.contains(command)) {
                throw new IllegalArgumentException("Unbekannter TCode-Befehl.");
            }
            // Only a map is required here; its keys and values reach the engine unchecked by this
            // class.
            Map<String, Object> payload = object(envelope.get("payload"), "payload");
            return success(requestId, engine.invoke(command, payload));
        } catch (RuntimeException error) {
            return failure(requestId, safeMessage(error));
        }
    }

    private static String success(String requestId, Map<String, Object> result) {
        LinkedHashMap<String, Object> envelope = base(requestId);
        envelope.put("ok", true);
        envelope.put("result", result);
        return MiniJson.stringify(envelope);
    }

    private static String failure(String requestId, String message) {
        LinkedHashMap<String, Object> envelope = base(requestId);
        envelope.put("ok", false);
        LinkedHashMap<String, Object> error = new LinkedHashMap<String, Object>();
        // Caps the message at 300 characters; a 450-character message keeps its first 300.
        error.put("message", message.length() > 300 ? message.substring(0, 300) : message);
        envelope.put("error", error);
        return MiniJson.stringify(envelope);
    }

    private static LinkedHashMap<String, Object> base(String requestId) {
        LinkedHashMap<String, Object> envelope = new LinkedHashMap<String, Object>();
        envelope.put("protocol", PROTOCOL);
        envelope.put("requestId", requestId);
        return envelope;
    }

    /**
     * Passes only when the key set equals the given names: equal sizes plus containment rule out
     * both missing and extra keys, since the names passed here are distinct.
     */
    private static void exact(Map<String, Object> value, String... names) {
        Set<String> expected = new HashSet<String>(Arrays.asList(names));
        if (value.size() != expected.size() || !expected.containsAll(value.keySet())) {
            throw new IllegalArgumentException("Envelope enthält unbekannte oder fehlende Felder.");
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object value, String field) {
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException(field + " ist ungültig.");
        }
        return (Map<String, Object>) value;
    }

    private static String text(Object value, String field, int minimum, int maximum) {
        if (!(value instanceof String)) {
            throw new IllegalArgumentException(field + " ist ungültig.");
        }
        String text = (String) value;
        // Strings with leading or trailing whitespace are rejected, not trimmed.
        if (text.length() < minimum || text.length() > maximum || !text.equals(text.trim())) {
            throw new IllegalArgumentException(field + " ist ungültig.");
        }
        return text;
    }

    /**
     * Falls back to a fixed text when the exception has no message, and replaces CR and LF with
     * spaces so the message stays on one line.
     */
    private static String safeMessage(Throwable error) {
        String message = error.getMessage();
        if (message == null || message.length() == 0) {
            message = "Native TCode konnte den Befehl nicht ausführen.";
        }
        return message.replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * Also called by NativeTCodeService, so both classes apply the same origin rules.
     */
    static String validateHttpsOrigin(String value) {
        if (value == null || value.length() < 9 || value.length() > 512 || !value.equals(value.trim())) {
            throw new IllegalArgumentException("Trusted Origin ist ungültig.");
        }
        try {
            URI uri = new URI(value);
            // Accepts only scheme https with a host and no user info, path, query or fragment; an
            // empty path is allowed because a bare origin parses with one.
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null
                    || (uri.getRawPath() != null && uri.getRawPath().length() != 0)
                    || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || uri.getPort() == 0 || (uri.getPort() != -1 && (uri.getPort() < 0 || uri.getPort() > 65535))) {
                throw new IllegalArgumentException("Trusted Origin muss eine reine HTTPS-Origin sein.");
            }
            // Rebuilds the origin from the lowercased host and the port, dropping the default port
            // 443, and requires the input to equal this form. An uppercase host or an explicit
            // port 443 differs from the rebuilt string and is rejected with a message naming the
            // canonical form.
            URI canonical = new URI("https", null, uri.getHost().toLowerCase(Locale.US),
                    uri.getPort() == 443 ? -1 : uri.getPort(), null, null, null);
            String normalized = canonical.toASCIIString();
            if (!normalized.equals(value)) {
                throw new IllegalArgumentException("Trusted Origin muss kanonisch sein: " + normalized);
            }
            return normalized;
        } catch (URISyntaxException error) {
            throw new IllegalArgumentException("Trusted Origin ist ungültig.");
        }
    }

    /** Latest reported device battery levels in percent; -1 means unknown. */
    public static final class DeviceStatus {
        /**
         * Volatile so values written by update are visible to reads from other threads without
         * locking; -1 marks unknown.
         */
        private volatile int headsetBatteryLevel = -1;
        private volatile int leftControllerBatteryLevel = -1;
        private volatile int rightControllerBatteryLevel = -1;
        /**
         * Zero until the first update, which updatedAtMs() turns into null.
         */
        private volatile long updatedAtMs;

        /**
         * Out-of-range levels such as 120 or -5 are stored as -1 and so read back as null; the
         * timestamp is set even then.
         */
        public void update(int headsetBatteryLevel, int leftControllerBatteryLevel, int rightControllerBatteryLevel) {
            this.headsetBatteryLevel = normalizedBatteryLevel(headsetBatteryLevel);
            this.leftControllerBatteryLevel = normalizedBatteryLevel(leftControllerBatteryLevel);
            this.rightControllerBatteryLevel = normalizedBatteryLevel(rightControllerBatteryLevel);
            this.updatedAtMs = System.currentTimeMillis();
        }

        Object headsetBatteryLevel() {
            return nullableBatteryLevel(headsetBatteryLevel);
        }

        Object leftControllerBatteryLevel() {
            return nullableBatteryLevel(leftControllerBatteryLevel);
        }

        Object rightControllerBatteryLevel() {
            return nullableBatteryLevel(rightControllerBatteryLevel);
        }

        Object updatedAtMs() {
            return updatedAtMs > 0L ? Long.valueOf(updatedAtMs) : null;
        }

        private static int normalizedBatteryLevel(int value) {
            return value >= 0 && value <= 100 ? value : -1;
        }

        private static Object nullableBatteryLevel(int value) {
            return value >= 0 ? Integer.valueOf(value) : null;
        }
    }
}
