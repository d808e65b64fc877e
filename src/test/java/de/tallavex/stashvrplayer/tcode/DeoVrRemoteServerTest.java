/*
 * Checks the remote socket server end to end. After a scene is loaded and a paused state is posted
 * over the HTTP bridge, a plain TCP client must receive the same length-prefixed JSON state packet
 * again and again at a fixed rate. A second test starts, closes and restarts a server on an
 * ephemeral port twenty times. Each time it requires exactly one live accept thread, so the loop
 * of a closed server never runs on beside the new one.
 */
package de.tallavex.stashvrplayer.tcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DeoVrRemoteServerTest {
    @Test
    public void theRemoteSendsThePlayerStateAsLengthPrefixedJsonFiveTimesASecond() throws Exception {
        try (NativeTCodeService service = new NativeTCodeService(Bridge.ORIGIN, true)) {
            Bridge.refuses(LoopbackHttpServer.DEFAULT_PORT);
            Bridge.refuses(DeoVrRemoteServer.DEFAULT_PORT);
            service.start();
            String token = service.bearerToken();
            Bridge.invoke(token, "load", "{\"sceneId\":\"7\",\"path\":\"/scene/7.mp4\",\"title\":\"Scene\","
                    + "\"sessionId\":\"s1\",\"duration\":60,\"scripts\":{\"L0\":{\"title\":\"L0\","
                    + "\"actions\":[{\"at\":0,\"pos\":0}]}}}");
            // Every packet below must echo this state: paused becomes playbackSpeed 0.0 and
            // playerState 1, and the duration 60 comes back as 60.0.
            Bridge.invoke(token, "state", "{\"sessionId\":\"s1\",\"seq\":1,\"currentTime\":12.5,"
                    + "\"duration\":60,\"playbackRate\":1,\"state\":\"paused\"}");
            try (Socket client = new Socket("127.0.0.1", DeoVrRemoteServer.DEFAULT_PORT)) {
                DataInputStream input = new DataInputStream(client.getInputStream());
                long start = System.nanoTime();
                for (int packet = 0; packet < 6; packet++) {
                    // readInt reads big-endian, so reverseBytes turns the prefix into a
                    // little-endian length; for example, the bytes 0x5A 0x00 0x00 0x00 read as
                    // 0x5A000000 and reverse to 90.
                    byte[] body = new byte[Integer.reverseBytes(input.readInt())];
                    input.readFully(body);
                    assertEquals("{\"path\":\"/scene/7.mp4\",\"duration\":60.0,\"currentTime\":12.5,"
                            + "\"playbackSpeed\":0.0,\"playerState\":1}", new String(body, StandardCharsets.UTF_8));
                }
                long elapsedMs = (System.nanoTime() - start) / 1_000_000L;
                // The bounds assume the first packet arrives at once and the next five come 200 ms
                // apart, so the sixth lands near 1000 ms.
                assertTrue("6 packets in " + elapsedMs + " ms", elapsedMs >= 900 && elapsedMs < 1600);
            }
        }
    }

    @Test
    public void aServerStartedRightAfterCloseKeepsOneAcceptLoopOfItsOwn() throws Exception {
        try (TCodeEngine engine = new TCodeEngine(null, new TestSink(), () -> 0L, false);
                DeoVrRemoteServer server = new DeoVrRemoteServer(engine, 0)) {
            for (int cycle = 0; cycle < 20; cycle++) {
                server.start();
                server.close();
                server.start();
                // The pause gives the loop from the closed first start time to end before the live
                // threads are counted.
                Thread.sleep(20L);
                assertNotEquals("cycle " + cycle, -1, server.localPort());
                assertTrue("cycle " + cycle, Bridge.accepts(server.localPort()));
                assertEquals("cycle " + cycle, 1, Thread.getAllStackTraces().keySet().stream()
                        .filter(t -> t.getName().equals("stash-vr-deovr-accept") && t.isAlive()).count());
                server.close();
            }
        }
    }
}
