/*
 * Checks server addresses and navigation targets against HTTPS origins without keeping any state.
 * normalizeHttpsOrigin accepts only a bare HTTPS origin and returns one canonical form: lowercase
 * scheme and host, IDN hosts in ASCII, port 443 omitted. isUrlWithinOrigin reduces a full URL to
 * the same form through originOf and compares strings, isTrustedExternalProviderUrl matches the
 * fixed provider domain and its subdomains, and isTopLevelUrlAllowed accepts either; canonicalHost
 * serves all of them.
 */
package de.tallavex.stashvrplayer.bootstrap;

import java.net.IDN;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Strikte, zustandslose Bewertung HTTPS-only bestätigter HTTP-Origins.
 */
public final class ServerOriginPolicy {
    /** Vertrauensanker für externe Anbieter-URLs. */
    private static final String SLR_DOMAIN = "sexlikereal.com";

    private ServerOriginPolicy() {
    }

    /** Liefert die kanonische Origin oder wirft bei jeder unsicheren Abweichung. */
    public static String normalizeHttpsOrigin(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Server address is missing");
        }
        String text = value.trim();
        if (text.isEmpty()) {
            throw new IllegalArgumentException("Server address is empty");
        }
        if (text.length() > 512) {
            throw new IllegalArgumentException("Server address is too long");
        }
        URI uri;
        try {
            uri = new URI(text);
        } catch (URISyntaxException error) {
            throw new IllegalArgumentException("Server address is not a valid URI", error);
        }
        // URI.getHost returns null when the authority cannot be parsed as a server host, so such
        // addresses are rejected along with relative and non-HTTPS ones; the scheme test ignores
        // case.
        if (!uri.isAbsolute() || !"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null || uri.getHost().isEmpty()) {
            throw new IllegalArgumentException("Server address must be an absolute HTTPS origin");
        }
        if (uri.getRawUserInfo() != null) {
            throw new IllegalArgumentException("Credentials are not allowed in the server address");
        }
        if (uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("Query and fragment are not allowed in the server origin");
        }
        String rawPath = uri.getRawPath();
        if (rawPath != null && !rawPath.isEmpty() && !"/".equals(rawPath)) {
            throw new IllegalArgumentException("The server address must not contain a path");
        }
        final int configuredPort = uri.getPort();
        if (configuredPort == 0 || configuredPort > 65535) {
            throw new IllegalArgumentException("Server port is outside 1..65535");
        }
        String host = canonicalHost(uri.getHost());
        StringBuilder origin = new StringBuilder("https://");
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) {
            origin.append('[').append(host).append(']');
        } else {
            origin.append(host);
        }
        if (configuredPort != -1 && configuredPort != 443) {
            origin.append(':').append(configuredPort);
        }
        return origin.toString();
    }

    /** Prüft gleichen Typ, exakten kanonischen Host und denselben effektiven Port. */
    public static boolean isUrlWithinOrigin(String candidate, String confirmedOrigin) {
        final String expected;
        try {
            // An unusable confirmed origin makes every candidate fail instead of raising.
            expected = normalizeHttpsOrigin(confirmedOrigin);
        } catch (IllegalArgumentException error) {
            return false;
        }
        if (candidate == null || candidate.isEmpty()) {
            return false;
        }
        final URI uri;
        try {
            uri = new URI(candidate);
        } catch (URISyntaxException error) {
            return false;
        }
        if (!uri.isAbsolute() || !"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null || uri.getRawUserInfo() != null) {
            return false;
        }
        try {
            return expected.equals(originOf(uri));
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    /**
     * Akzeptiert absolute HTTPS-URLs auf sexlikereal.com und dessen Subdomains;
     * Port nur {@code 443} bzw. implizit 443, keine UserInfo.
     */
    public static boolean isTrustedExternalProviderUrl(String candidate) {
        if (candidate == null || candidate.isEmpty()) {
            return false;
        }
        final URI uri;
        try {
            uri = new URI(candidate);
        } catch (URISyntaxException error) {
            return false;
        }
        if (!uri.isAbsolute() || !"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null || uri.getRawUserInfo() != null) {
            return false;
        }
        final int port = uri.getPort();
        if (port != -1 && port != 443) {
            return false;
        }
        final String host;
        try {
            host = canonicalHost(uri.getHost());
        } catch (IllegalArgumentException error) {
            return false;
        }
        // The leading dot in the suffix means a host that merely ends in the same letters without
        // a label boundary does not match.
        return SLR_DOMAIN.equals(host) || host.endsWith("." + SLR_DOMAIN);
    }

    /**
     * Top-Level-Richtlinie: entweder die bestätigte HTTPS-Origin
     * (identisch zu {@link #isUrlWithinOrigin}) oder ein vertrauenswürdiger Anbieter-Anker.
     */
    public static boolean isTopLevelUrlAllowed(String candidate, String confirmedOrigin) {
        // If the confirmed origin is invalid, only provider URLs pass.
        return isUrlWithinOrigin(candidate, confirmedOrigin)
                || isTrustedExternalProviderUrl(candidate);
    }

    /**
     * Repeats the tail of normalizeHttpsOrigin without the path, query and fragment checks, since
     * candidates are full URLs; both must build identical strings for the equality test in
     * isUrlWithinOrigin.
     */
    private static String originOf(URI uri) {
        final int configuredPort = uri.getPort();
        if (configuredPort == 0 || configuredPort > 65535) {
            throw new IllegalArgumentException("Port is outside 1..65535");
        }
        String host = canonicalHost(uri.getHost());
        StringBuilder origin = new StringBuilder("https://");
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) {
            origin.append('[').append(host).append(']');
        } else {
            origin.append(host);
        }
        if (configuredPort != -1 && configuredPort != 443) {
            origin.append(':').append(configuredPort);
        }
        return origin.toString();
    }

    private static String canonicalHost(String host) {
        // Locale.ROOT keeps lowercasing independent of the device language.
        String lowered = host.toLowerCase(Locale.ROOT);
        // A colon marks an IPv6 literal, which IDN conversion would reject, so it is returned only
        // lowercased.
        if (lowered.indexOf(':') >= 0) {
            return lowered;
        }
        try {
            // Converts Unicode labels to their ASCII form and, with STD3 rules, rejects labels
            // with characters not allowed in host names; the failure is rethrown with a fixed
            // message.
            return IDN.toASCII(lowered, IDN.USE_STD3_ASCII_RULES);
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("Server host is invalid", error);
        }
    }
}
