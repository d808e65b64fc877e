/*
 * Records each datagram an engine sends as an ASCII line, so tests can read the output without a
 * socket.
 */
package de.tallavex.stashvrplayer.tcode;

import java.net.Inet4Address;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Test helper: a DatagramSink that keeps every TCode line sent. */
final class TestSink implements TCodeEngine.DatagramSink {
    final List<String> lines = new ArrayList<String>();

    @Override
    public void send(byte[] packet, Inet4Address address, int port) {
        // trim drops whitespace around the line, such as its line ending.
        lines.add(new String(packet, StandardCharsets.US_ASCII).trim());
    }

    String last() {
        return lines.get(lines.size() - 1);
    }

    @Override
    public void close() {
    }
}
