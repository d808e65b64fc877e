/*
 * Keeps a short newest-first list of confirmed HTTPS origins, stored as one string with a newline
 * between entries. decode and encode pass every entry through
 * ServerOriginPolicy.normalizeHttpsOrigin, drop entries it rejects, keep the first of any
 * duplicates and stop at MAX_ENTRIES; add and remove build on decode, so their results are
 * canonical too. Every returned list is unmodifiable.
 */
package de.tallavex.stashvrplayer.bootstrap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Serialisiert den Verlauf bestätigter Origins als zeilengetrennte, kanonische Liste.
 */
public final class ServerOriginHistory {
    public static final int MAX_ENTRIES = 8;

    private ServerOriginHistory() {
    }

    public static List<String> decode(String encoded) {
        if (encoded == null || encoded.trim().isEmpty()) {
            return Collections.emptyList();
        }
        Set<String> origins = new LinkedHashSet<>();
        // The limit -1 keeps trailing empty parts; those, like blank lines, fail normalization and
        // are skipped, and rejected lines do not count toward the cap.
        for (String value : encoded.split("\\n", -1)) {
            if (origins.size() >= MAX_ENTRIES) {
                break;
            }
            try {
                origins.add(ServerOriginPolicy.normalizeHttpsOrigin(value));
            } catch (IllegalArgumentException ignored) {
                // Defekte Altwerte dürfen bereits beim Lesevorgang nicht verwendet werden.
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(origins));
    }

    public static List<String> add(String encoded, String confirmedOrigin) {
        String confirmed = ServerOriginPolicy.normalizeHttpsOrigin(confirmedOrigin);
        Set<String> origins = new LinkedHashSet<>();
        // Inserting the confirmed origin first moves it to the front even if it is already stored;
        // with eight stored entries plus a new one, the last (oldest) entry is dropped.
        origins.add(confirmed);
        origins.addAll(decode(encoded));
        ArrayList<String> trusted = new ArrayList<>(MAX_ENTRIES);
        for (String origin : origins) {
            if (trusted.size() >= MAX_ENTRIES) {
                break;
            }
            trusted.add(origin);
        }
        return Collections.unmodifiableList(trusted);
    }

    public static List<String> remove(String encoded, String origin) {
        String target = ServerOriginPolicy.normalizeHttpsOrigin(origin);
        ArrayList<String> origins = new ArrayList<>(decode(encoded));
        // decode holds no duplicates, so removing the first match removes the origin entirely; an
        // absent origin leaves the list unchanged.
        origins.remove(target);
        return Collections.unmodifiableList(origins);
    }

    public static String encode(List<String> origins) {
        if (origins == null || origins.isEmpty()) {
            return "";
        }
        Set<String> canonical = new LinkedHashSet<>();
        for (String origin : origins) {
            if (canonical.size() >= MAX_ENTRIES) {
                break;
            }
            try {
                canonical.add(ServerOriginPolicy.normalizeHttpsOrigin(origin));
            } catch (IllegalArgumentException ignored) {
                // Ungültige Einträge werden nicht persistiert.
            }
        }
        StringBuilder backing = new StringBuilder();
        for (String origin : canonical) {
            if (backing.length() > 0) {
                backing.append('\n');
            }
            backing.append(origin);
        }
        return backing.toString();
    }
}
