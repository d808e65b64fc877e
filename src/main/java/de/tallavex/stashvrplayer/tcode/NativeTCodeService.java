/*
 * Owns the TCode engine, the loopback HTTP bridge built around a NativeTCodeApi, and the DeoVR
 * remote server when compatibility is enabled, and starts, pauses and closes them together. The
 * random bearer token and the DeviceStatus are created once per service and reused across pause,
 * restart and new bridges. Lifecycle methods are synchronized on this object, while
 * updateDeviceStatus is not and relies on the volatile fields inside DeviceStatus.
 */
package de.tallavex.stashvrplayer.tcode;

import java.io.Closeable;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;

/** Starts the loopback HTTP bridge and its TCode engine as one lifecycle unit. */
public final class NativeTCodeService implements Closeable {
    private final NativeTCodeApi.DeviceStatus deviceStatus = new NativeTCodeApi.DeviceStatus();
    private final String trustedOrigin;
    private final boolean deoVrCompatibilityEnabled;
    private final String bearerToken;
    private TCodeEngine engine;
    private LoopbackHttpServer http;
    private DeoVrRemoteServer deoVrRemote;

    public NativeTCodeService(String trustedOrigin, boolean deoVrCompatibilityEnabled) {
        this.trustedOrigin = NativeTCodeApi.validateHttpsOrigin(trustedOrigin);
        this.deoVrCompatibilityEnabled = deoVrCompatibilityEnabled;
        // 32 random bytes become a 43-character URL-safe Base64 token without padding.
        byte[] tokenBytes = new byte[32];
        new SecureRandom().nextBytes(tokenBytes);
        this.bearerToken = Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes);
    }

    public NativeTCodeService(String trustedOrigin) {
        this(trustedOrigin, false);
    }

    public String bearerToken() {
        return bearerToken;
    }

    /**
     * Delegates to the running bridge, so it works only between a successful start and close.
     */
    public synchronized String issuePairingNonce() {
        if (http == null) {
            throw new IllegalStateException("Die lokale TCode-Brücke ist nicht gestartet.");
        }
        return http.issuePairingNonce();
    }

    public synchronized void start() throws IOException {
        // A repeated start, such as after stopOnPause, keeps the existing bridge and engine,
        // resumes output and reopens the DeoVR remote that pausing closed.
        if (http != null) {
            engine.resumeAfterPause();
            startDeoVrRemote();
            return;
        }
        TCodeEngine newEngine = new TCodeEngine();
        LoopbackHttpServer newHttp = new LoopbackHttpServer(
                new NativeTCodeApi(newEngine, trustedOrigin, deviceStatus), bearerToken);
        // startDeoVrRemote runs inside this try, so a failing DeoVR server also closes the new
        // bridge and engine and leaves the service unstarted.
        try {
            newHttp.start();
            engine = newEngine;
            http = newHttp;
            startDeoVrRemote();
        } catch (IOException error) {
            try {
                newHttp.close();
            } catch (IOException ignored) {
                // Preserve the original startup failure.
            }
            newEngine.close();
            engine = null;
            http = null;
            throw error;
        }
    }

    private void startDeoVrRemote() throws IOException {
        // Does nothing when compatibility is off or a remote is already running, which lets start
        // call it on every resume.
        if (!deoVrCompatibilityEnabled || deoVrRemote != null) {
            return;
        }
        DeoVrRemoteServer candidate = new DeoVrRemoteServer(engine);
        try {
            candidate.start();
        } catch (IOException error) {
            try {
                candidate.close();
            } catch (IOException ignored) {
                // Preserve the original startup failure.
            }
            throw error;
        }
        // Assigned only after a successful start, so a failed candidate never becomes the stored
        // remote.
        deoVrRemote = candidate;
    }

    /** Stores the latest reported device battery levels. */
    public void updateDeviceStatus(int headsetBatteryLevel, int leftControllerBatteryLevel,
            int rightControllerBatteryLevel) {
        deviceStatus.update(headsetBatteryLevel, leftControllerBatteryLevel, rightControllerBatteryLevel);
    }

    /** Stops TCode output and the DeoVR remote on pause while keeping the bridge running. */
    public synchronized void stopOnPause() {
        if (engine != null) {
            engine.stopOnPause();
        }
        if (deoVrRemote != null) {
            try {
                deoVrRemote.close();
            } catch (IOException ignored) {
                // Pause cleanup ignores release failures.
            }
            // Cleared so the next start creates a fresh DeoVR server.
            deoVrRemote = null;
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // Keeps the first release failure and drops later ones, so every component is still closed
        // before the first error is thrown.
        IOException failure = null;
        if (engine != null) {
            // Output is stopped before any component is closed.
            engine.stopOnPause();
        }
        if (deoVrRemote != null) {
            try {
                deoVrRemote.close();
            } catch (IOException error) {
                failure = error;
            }
        }
        if (http != null) {
            try {
                http.close();
            } catch (IOException error) {
                failure = failure != null ? failure : error;
            }
        }
        if (engine != null) {
            try {
                engine.close();
            } catch (IOException error) {
                failure = failure != null ? failure : error;
            }
        }
        // References are cleared even after a failure, so a later start builds everything anew.
        http = null;
        deoVrRemote = null;
        engine = null;
        if (failure != null) {
            throw failure;
        }
    }
}
