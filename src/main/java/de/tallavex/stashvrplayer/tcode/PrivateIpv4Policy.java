/*
 * Decides whether a TCode target host may be used: it resolves the host through a pluggable
 * Resolver and returns the first result inside 10/8, 172.16/12 or 192.168/16. Callers pass
 * SYSTEM_RESOLVER in normal use, and other resolvers can be injected.
 */
package de.tallavex.stashvrplayer.tcode;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;

/** TCode-Ziele sind nur private IPv4-Adressen: 10/8, 172.16/12 und 192.168/16. */
final class PrivateIpv4Policy {
    /**
     * Seam for DNS lookup so resolution can be replaced without touching the range check.
     */
    interface Resolver {
        InetAddress[] resolve(String host) throws IOException;
    }

    static final Resolver SYSTEM_RESOLVER = new Resolver() {
        @Override
        public InetAddress[] resolve(String host) throws IOException {
            return InetAddress.getAllByName(host);
        }
    };

    private PrivateIpv4Policy() {
    }

    static boolean isAllowed(Inet4Address address) {
        if (address == null) {
            return false;
        }
        byte[] bytes = address.getAddress();
        // Masked because Java bytes are signed, e.g. 172 is stored as -84.
        int first = bytes[0] & 0xff;
        int second = bytes[1] & 0xff;
        return first == 10 || (first == 172 && second >= 16 && second <= 31) || (first == 192 && second == 168);
    }

    /** Returns the first allowed IPv4 result, or throws with a message for the page. */
    static Inet4Address resolvePrivate(String host, Resolver resolver) throws IOException {
        InetAddress[] addresses;
        try {
            // A lookup failure and a result with no allowed address end in the same IOException,
            // so the page sees one message.
            addresses = resolver.resolve(host);
        } catch (IOException unresolved) {
            addresses = null;
        }
        if (addresses != null) {
            for (InetAddress address : addresses) {
                // IPv6 results are skipped, even when an allowed IPv4 result follows later in the
                // array.
                if (address instanceof Inet4Address && isAllowed((Inet4Address) address)) {
                    return (Inet4Address) address;
                }
            }
        }
        throw new IOException("TCode-Host ist nicht auflösbar oder keine private IPv4-Adresse.");
    }
}
