/*
 * Runs the whole path over real UDP. A child Java process listens as a device and prints each line
 * it receives, and a reader thread queues those lines. The test drives the service over HTTP with
 * discover, load and state, then waits for matching lines. Playing at mid-script must reach the
 * device as moving positions, and pausing must reach it as the neutral line.
 */
package de.tallavex.stashvrplayer.tcode;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Discovery and output over real UDP, against stubs/TCodeDevice.java run as a child process. */
public class TCodeDeviceTest {
    private final BlockingQueue<String> printed = new LinkedBlockingQueue<String>();

    private String nextLine(String pattern) throws InterruptedException {
        // Each poll waits up to 10 s. Lines that don't match are dropped, so a pattern only
        // matches lines printed after the previous match.
        for (String line; (line = printed.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (line.matches(pattern)) {
                return line;
            }
        }
        throw new AssertionError("the device printed no line matching " + pattern);
    }

    @Test
    public void discoverFindsTheDeviceAndPlayingDrivesIt() throws Exception {
        // This is the launcher of the running JDK, used in single-file source mode. The script
        // path is relative, so the test must run from the project root.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process device = new ProcessBuilder(java, "stubs/TCodeDevice.java").redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader output = new BufferedReader(new InputStreamReader(device.getInputStream()))) {
                for (String line; (line = output.readLine()) != null; ) {
                    printed.add(line);
                }
            } catch (Exception ended) {
                // The device process was stopped.
            }
        });
        reader.setDaemon(true);
        reader.start();
        try (NativeTCodeService service = new NativeTCodeService(Bridge.ORIGIN)) {
            // Waiting for the listening line makes sure the device socket is bound before
            // discovery probes it.
            nextLine("TCode device listening.*");
            Bridge.refuses(LoopbackHttpServer.DEFAULT_PORT);
            service.start();
            String token = service.bearerToken();
            String found = Bridge.invoke(token, "discover", "{}");
            assertTrue(found, found.matches("(?s).*\"tcodeConnected\":true,\"tcodeTarget\":\"10\\.77\\.0\\.[12]:8000\","
                    + "\"tcodeDiscoveryState\":\"found\".*"));
            Bridge.invoke(token, "load", "{\"sceneId\":\"7\",\"path\":\"/scene/7.mp4\",\"title\":\"Scene\","
                    + "\"sessionId\":\"s1\",\"scripts\":{\"L0\":{\"title\":\"L0\","
                    + "\"actions\":[{\"at\":0,\"pos\":0},{\"at\":60000,\"pos\":100}]}}}");
            Bridge.invoke(token, "state", "{\"sessionId\":\"s1\",\"seq\":1,\"currentTime\":30,"
                    + "\"duration\":60,\"playbackRate\":1,\"state\":\"playing\"}");
            // At 30 s of a script that goes from 0 to 100 over 60 s, the position is about 50. L0
            // therefore reads 5000, or a little more as playback moves on.
            nextLine("L05\\d{3}I20 R05\\d{3}I20");
            Bridge.invoke(token, "state", "{\"sessionId\":\"s1\",\"seq\":2,\"currentTime\":31,"
                    + "\"duration\":60,\"playbackRate\":1,\"state\":\"paused\"}");
            // Pausing sends the neutral line; any moving lines still queued before it are skipped.
            nextLine("L05000I120 R05000I120");
        } finally {
            // The child process is stopped even when an assertion fails.
            device.destroy();
        }
    }
}
