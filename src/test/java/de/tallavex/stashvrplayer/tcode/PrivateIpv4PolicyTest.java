/*
 * Pins the private-IPv4 rule both through the configure command and directly on
 * PrivateIpv4Policy.isAllowed. TCodeEngineTest reuses the engine factory and the DEVICE payload
 * defined here.
 */
package de.tallavex.stashvrplayer.tcode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Inet4Address;
import java.net.InetAddress;

import org.junit.Test;

public class PrivateIpv4PolicyTest {
    static final String DEVICE = "{\"device\":{\"id\":\"dev1\",\"name\":\"Stroker\",\"host\":\"stroker.lan\","
            + "\"port\":8000,\"protocol\":\"udp\",\"enabled\":true}}";

    /**
     * Hosts whose name starts with public resolve to a non-private address and every other host
     * resolves to 192.168.1.50. Both are address literals, so getByName makes no DNS lookup.
     */
    static TCodeEngine engine(TestSink sink, TCodeEngine.Clock clock) {
        return new TCodeEngine(host -> new InetAddress[] {InetAddress.getByName(
                host.startsWith("public") ? "93.184.216.34" : "192.168.1.50")}, sink, clock, false);
    }

    @Test
    public void configureTakesOnlyAHostThatResolvesPrivately() throws Exception {
        try (TCodeEngine engine = engine(new TestSink(), () -> 0L)) {
            NativeTCodeApi api = new NativeTCodeApi(engine, Bridge.ORIGIN);
            String refused = api.invoke(Bridge.envelope("configure", DEVICE.replace("stroker.lan", "public.example")));
            assertTrue(refused, refused.contains("\"ok\":false,\"error\":{\"message\":"
                    + "\"TCode-Host ist nicht auflösbar oder keine private IPv4-Adresse.\"}"));
            // A refused configure leaves the engine unconnected.
            assertTrue(api.invoke(Bridge.envelope("status", "{}")).contains("\"tcodeConnected\":false"));
            String accepted = api.invoke(Bridge.envelope("configure", DEVICE));
            // The target shows the resolved address and the port, not the host name.
            assertTrue(accepted, accepted.contains("\"tcodeConnected\":true,\"tcodeTarget\":\"192.168.1.50:8000\""));
            // A null device clears the configuration again.
            assertTrue(api.invoke(Bridge.envelope("configure", "{\"device\":null}")).contains("\"tcodeConnected\":false"));
        }
    }

    @Test
    public void isAllowedOnlyInsideThePrivateRanges() throws Exception {
        // Each private block is probed at its first and last address. The refused list holds the
        // neighbours just outside those blocks, plus loopback, link-local, all-zero, broadcast and
        // a public address.
        String[] allowed = {"10.0.0.0", "10.255.255.255", "172.16.0.0", "172.31.255.255", "192.168.0.0",
            "192.168.255.255"};
        String[] refused = {"9.255.255.255", "11.0.0.0", "172.15.255.255", "172.32.0.0", "192.167.255.255",
            "192.169.0.0", "127.0.0.1", "169.254.1.1", "0.0.0.0", "255.255.255.255", "8.8.8.8"};
        for (String address : allowed) {
            assertTrue(address, PrivateIpv4Policy.isAllowed((Inet4Address) InetAddress.getByName(address)));
        }
        for (String address : refused) {
            assertFalse(address, PrivateIpv4Policy.isAllowed((Inet4Address) InetAddress.getByName(address)));
        }
        assertFalse(PrivateIpv4Policy.isAllowed(null));
    }
}
