/*
 * Drives TCodeEngine through NativeTCodeApi with a clock moved by hand and a recording sink, so
 * each tick's output can be read back exactly. Most tests first configure the device and load a
 * one-second L0 ramp. state() then posts player states with a rising seq, and tickForTest asks for
 * the engine's next output exactly where the test wants it.
 */
package de.tallavex.stashvrplayer.tcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class TCodeEngineTest {
    /**
     * A one-element array lets the clock lambda read the value each test moves forward.
     */
    private final long[] now = {1000L};
    private final TestSink sink = new TestSink();
    private final TCodeEngine engine = PrivateIpv4PolicyTest.engine(sink, () -> now[0]);
    private final NativeTCodeApi api = new NativeTCodeApi(engine, Bridge.ORIGIN);
    /**
     * Raised before each state post, because the engine refuses a repeated seq.
     */
    private long seq;

    @After
    public void close() throws Exception {
        engine.close();
    }

    private String invoke(String command, String payload) {
        return api.invoke(Bridge.envelope(command, payload));
    }

    private void assertOk(String response, boolean ok) {
        assertTrue(response, response.contains("\"ok\":" + ok + ",\"" + (ok ? "result" : "error")));
    }

    /** Configures the device, loads an L0 script from 0 to 100 over one second. */
    private void loadScene() {
        assertOk(invoke("configure", PrivateIpv4PolicyTest.DEVICE), true);
        assertOk(invoke("load", "{\"sceneId\":\"7\",\"path\":\"/scene/7.mp4\",\"title\":\"Scene\","
                + "\"sessionId\":\"s1\",\"duration\":10,\"scripts\":{\"L0\":{\"title\":\"L0\","
                + "\"actions\":[{\"at\":0,\"pos\":0},{\"at\":1000,\"pos\":100}]}}}"), true);
    }

    private String state(String state, double currentTime) {
        return invoke("state", "{\"sessionId\":\"s1\",\"seq\":" + (++seq) + ",\"currentTime\":" + currentTime
                + ",\"duration\":10,\"playbackRate\":1,\"state\":\"" + state + "\"}");
    }

    @Test
    public void playingSendsScriptPositionsAndAnyOtherStateSendsNeutral() {
        loadScene();
        assertOk(state("playing", 0.25), true);
        engine.tickForTest();
        // 0.25 s into the 0 to 100 ramp over 1000 ms gives position 25, sent as L02500.
        assertEquals("L02500I20 R04737I20", sink.last());
        now[0] += 250;
        engine.tickForTest();
        // With no new state, playback advances by the clock: 0.25 s plus 250 ms is 0.5 s, which is
        // position 50, sent as L05000.
        assertEquals("L05000I20 R05000I20", sink.last());
        assertOk(invoke("state", "{\"sessionId\":\"s1\",\"seq\":" + seq + ",\"currentTime\":1,"
                + "\"duration\":10,\"playbackRate\":1,\"state\":\"playing\"}"), false);
        assertOk(state("paused", 0.9), true);
        // A pause sends the neutral line at once, without a tick, and later ticks keep sending it.
        assertEquals("L05000I120 R05000I120", sink.last());
        engine.tickForTest();
        assertEquals("L05000I120 R05000I120", sink.last());
    }

    @Test
    public void silenceTripsTheWatchdog() {
        loadScene();
        state("playing", 0.25);
        // 1501 ms without a state update trips the watchdog on the next tick.
        now[0] += 1501;
        engine.tickForTest();
        assertEquals("L05000I120 R05000I120", sink.last());
        assertTrue(invoke("status", "{}").contains("\"state\":\"stale\""));
    }

    @Test
    public void axesRules() {
        loadScene();
        String sine = invoke("axes", "{\"axes\":{\"L0\":{\"mode\":\"sine\",\"periodMs\":1200}},\"persist\":true}");
        assertTrue(sine, sine.contains("\"persistedAxisSettings\":{\"L0\":{\"enabled\":true,\"min\":0.0,\"max\":100.0,"
                + "\"intensity\":100.0,\"mode\":\"sine\""));
        state("playing", 0.3);
        engine.tickForTest();
        // Sine mode replaces the script. 300 ms is a quarter of the 1200 ms period, where the test
        // expects the top value 9999.
        assertTrue(sink.last(), sink.last().startsWith("L09999I20 "));
        // A min above max is refused and, as the status then shows, leaves the settings as they
        // were.
        assertOk(invoke("axes", "{\"axes\":{\"L0\":{\"min\":80,\"max\":20}}}"), false);
        assertTrue(invoke("status", "{}").contains("\"axisSettings\":{\"L0\":{\"enabled\":true,\"min\":0.0,\"max\":100.0,"));
        String changed = invoke("axes", "{\"syncOffset\":0.5}");
        // Without persist only the live offset changes; the persisted offset stays 0.0.
        assertTrue(changed, changed.contains("\"syncOffset\":0.5,") && changed.contains("\"persistedSyncOffset\":0.0,"));
        assertTrue(invoke("axes", "{\"syncOffset\":1,\"clientId\":\"client-1\",\"revision\":5}")
                .contains("\"axisUpdateApplied\":true,\"axisUpdateRevision\":5,"));
        // A repeated revision from the same client is not applied, so the offset stays at 1.0.
        String stale = invoke("axes", "{\"syncOffset\":2,\"clientId\":\"client-1\",\"revision\":5}");
        assertTrue(stale, stale.contains("\"syncOffset\":1.0,") && stale.contains("\"axisUpdateApplied\":false,\"axisUpdateRevision\":5,"));
    }

    @Test
    public void unloadEndsTheSessionAndPauseRefusesPlaying() {
        loadScene();
        assertOk(invoke("status", "{\"sessionId\":\"s1\"}"), true);
        engine.stopOnPause();
        // After stopOnPause, a playing state is refused with the paused-app message.
        assertTrue(state("playing", 1).contains("\"message\":\"Die VR-App ist pausiert; TCode bleibt gestoppt.\""));
        assertOk(invoke("unload", "{\"sessionId\":\"s1\"}"), true);
        assertTrue(invoke("status", "{\"sessionId\":\"s1\"}").contains("Diese TCode-Wiedergabesitzung ist nicht aktiv."));
    }
}
