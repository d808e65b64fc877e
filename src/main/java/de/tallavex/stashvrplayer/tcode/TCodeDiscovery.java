/*
 * Finds TCode devices on private IPv4 networks by sending a short UDP probe and collecting
 * matching text replies for a fixed time window. discover first builds a deduplicated destination
 * list: an optional preferred address, then the broadcast address of each allowed IPv4 address on
 * interfaces that are up and not loopback. It sends one probe per destination on a single port and
 * listens for 1.2 seconds. It returns one Candidate per replying address and port whose sender is
 * allowed and whose text matches the reply pattern. PrivateIpv4Policy decides which addresses are
 * allowed at each of these steps.
 */
package de.tallavex.stashvrplayer.tcode;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/** Bounded UDP discovery inside the private networks the device is connected to. */
class TCodeDiscovery {
    static final int DEFAULT_PORT = 8000;

    private static final byte[] PROBE = "D1\n".getBytes(StandardCharsets.US_ASCII);
    /**
     * Matches the text TCode v, a digit, and up to 31 more letters, digits, dots, underscores or
     * hyphens, followed by an optional CR and then an optional LF, with nothing else around it.
     */
    private static final Pattern REPLY = Pattern.compile("^TCode v[0-9][A-Za-z0-9._-]{0,31}\\r?\\n?$");

    /**
     * One responder; name holds the reply text with surrounding whitespace trimmed.
     */
    static final class Candidate {
        final Inet4Address address;
        final int port;
        final String name;

        Candidate(Inet4Address address, int port, String name) {
            this.address = address;
            this.port = port;
            this.name = name;
        }
    }

    /**
     * The preferred address is filtered like any other and goes first in the probe list;
     * destinations holds host strings so duplicates are dropped.
     */
    List<Candidate> discover(Inet4Address preferred, int preferredPort) throws IOException {
        Set<String> destinations = new HashSet<String>();
        ArrayList<Inet4Address> probes = new ArrayList<Inet4Address>();
        if (preferred != null && PrivateIpv4Policy.isAllowed(preferred)) {
            add(probes, destinations, preferred);
        }
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces != null && interfaces.hasMoreElements()) {
            NetworkInterface network = interfaces.nextElement();
            try {
                if (!network.isUp() || network.isLoopback()) {
                    continue;
                }
            } catch (IOException ignored) {
                // Interfaces whose state cannot be read are skipped rather than aborting
                // discovery.
                continue;
            }
            for (InterfaceAddress item : network.getInterfaceAddresses()) {
                InetAddress raw = item.getAddress();
                if (!(raw instanceof Inet4Address)) {
                    continue;
                }
                Inet4Address local = (Inet4Address) raw;
                if (!PrivateIpv4Policy.isAllowed(local)) {
                    continue;
                }
                // Only the subnet broadcast is probed, not the local address itself; prefixes
                // outside 8 to 30 yield no broadcast and add nothing.
                Inet4Address broadcast = broadcast(local, item.getNetworkPrefixLength());
                if (broadcast != null && PrivateIpv4Policy.isAllowed(broadcast)) {
                    add(probes, destinations, broadcast);
                }
            }
        }
        // No socket is opened when there is nowhere to send.
        if (probes.isEmpty()) {
            return Collections.emptyList();
        }

        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setBroadcast(true);
            // Each receive blocks at most 100 ms, so the 1.2-second deadline below is rechecked at
            // least that often even when nothing arrives.
            socket.setSoTimeout(100);
            // A zero or negative preferred port falls back to 8000.
            int port = preferredPort > 0 ? preferredPort : DEFAULT_PORT;
            for (Inet4Address address : probes) {
                socket.send(new DatagramPacket(PROBE, PROBE.length, address, port));
            }
            long deadline = System.nanoTime() + 1_200_000_000L;
            // Reused for every packet; the socket cuts a datagram longer than 96 bytes to that
            // length.
            byte[] buffer = new byte[96];
            List<Candidate> found = new ArrayList<Candidate>();
            Set<String> seen = new HashSet<String>();
            while (System.nanoTime() < deadline) {
                DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(response);
                } catch (SocketTimeoutException ignored) {
                    continue;
                }
                if (!(response.getAddress() instanceof Inet4Address)) {
                    continue;
                }
                Inet4Address address = (Inet4Address) response.getAddress();
                if (!PrivateIpv4Policy.isAllowed(address)) {
                    continue;
                }
                String text = new String(response.getData(), response.getOffset(), response.getLength(),
                        StandardCharsets.US_ASCII);
                if (!REPLY.matcher(text).matches()) {
                    continue;
                }
                // A device that answers several probes, for example one to the preferred address
                // and one to a broadcast, is listed only once per address and port.
                String key = address.getHostAddress() + ":" + response.getPort();
                if (seen.add(key)) {
                    found.add(new Candidate(address, response.getPort(), text.trim()));
                }
            }
            return found;
        } finally {
            socket.close();
        }
    }

    private static void add(List<Inet4Address> result, Set<String> seen, Inet4Address address) {
        if (seen.add(address.getHostAddress())) {
            result.add(address);
        }
    }

    /**
     * Sets all host bits of the address: prefix 24 gives 8 host bits, the mask keeps the top 24
     * bits, and OR-ing its complement turns the last octet into 255. Prefixes 31 and 32, and any
     * below 8, return null.
     */
    static Inet4Address broadcast(Inet4Address address, short prefix) {
        if (prefix < 8 || prefix > 30) {
            return null;
        }
        byte[] bytes = address.getAddress().clone();
        int hostBits = 32 - prefix;
        int value = ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16)
                | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
        // Shifting a long and casting to int keeps the low 32 bits, which gives 0xFFFFFF00 for
        // prefix 24.
        int mask = prefix == 0 ? 0 : (int) (0xffffffffL << hostBits);
        value |= ~mask;
        byte[] computed = new byte[] {
                (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value
        };
        try {
            // Four bytes always yield an Inet4Address, which the cast relies on; the catch covers
            // the checked exception that getByAddress declares.
            return (Inet4Address) InetAddress.getByAddress(computed);
        } catch (IOException e) {
            return null;
        }
    }
}
