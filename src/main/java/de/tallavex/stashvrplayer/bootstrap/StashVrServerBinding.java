/*
 * Stores the confirmed server origin and a history of confirmed origins in a private
 * SharedPreferences file, normalizing every value through ServerOriginPolicy and
 * ServerOriginHistory. Writes use commit, which reports success, and a failed commit raises
 * IllegalStateException. Reads rewrite stored values that are not in canonical form, so
 * loadConfirmed and loadHistory may write.
 */
package de.tallavex.stashvrplayer.bootstrap;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/** Persistiert ausschließlich vom Nutzer bestätigte HTTPS-Originen. */
public final class StashVrServerBinding {
    private static final String PREFERENCES_NAME = "stash_vr_server_binding";
    private static final String CONFIRMED_ORIGIN_KEY = "confirmed_https_origin";
    private static final String ORIGIN_HISTORY_KEY = "confirmed_https_origin_history";

    private StashVrServerBinding() {
    }

    /** Delegiert an {@link ServerOriginPolicy}. */
    public static String normalizeHttpsOrigin(String value) {
        return ServerOriginPolicy.normalizeHttpsOrigin(value);
    }

    /** Delegiert an {@link ServerOriginPolicy}. */
    public static boolean isUrlWithinOrigin(String candidate, String confirmedOrigin) {
        return ServerOriginPolicy.isUrlWithinOrigin(candidate, confirmedOrigin);
    }

    /** Top-Level-Navigationsrichtlinie (SLR-Vertrauensanker oder bestätigte Origin). */
    public static boolean isTopLevelUrlAllowed(String candidate, String confirmedOrigin) {
        return ServerOriginPolicy.isTopLevelUrlAllowed(candidate, confirmedOrigin);
    }

    /** Liest fail-closed: ungültige gespeicherte Werte werden entfernt statt verwendet. */
    public static String loadConfirmed(Context context) {
        SharedPreferences preferences = preferences(context);
        String stored = preferences.getString(CONFIRMED_ORIGIN_KEY, null);
        if (stored == null) {
            return null;
        }
        try {
            String canonical = normalizeHttpsOrigin(stored);
            if (!canonical.equals(stored)
                    && !preferences.edit().putString(CONFIRMED_ORIGIN_KEY, canonical).commit()) {
                throw new IllegalStateException("Could not canonicalize the stored server origin");
            }
            return canonical;
        } catch (IllegalArgumentException tampered) {
            // An invalid stored value is deleted so it is never returned.
            preferences.edit().remove(CONFIRMED_ORIGIN_KEY).commit();
            return null;
        }
    }

    /** Persistiert erst nach erfolgreicher Normalisierung. */
    public static String saveConfirmed(Context context, String value) {
        // Invalid input throws here before anything is read or written.
        String canonical = normalizeHttpsOrigin(value);
        SharedPreferences preferences = preferences(context);
        List<String> history = ServerOriginHistory.add(
                preferences.getString(ORIGIN_HISTORY_KEY, null), canonical);
        // Both keys go into one editor and one commit, so the confirmed origin and the history
        // change together.
        if (!preferences.edit()
                .putString(CONFIRMED_ORIGIN_KEY, canonical)
                .putString(ORIGIN_HISTORY_KEY, ServerOriginHistory.encode(history))
                .commit()) {
            throw new IllegalStateException("Could not persist the confirmed server origin");
        }
        return canonical;
    }

    /** Liest nur kanonische Einträge und repariert den gespeicherten Verlauf bei Abweichungen. */
    public static List<String> loadHistory(Context context) {
        SharedPreferences preferences = preferences(context);
        String encoded = preferences.getString(ORIGIN_HISTORY_KEY, null);
        // loadConfirmed edits only the confirmed key, so the history string read above is still
        // current.
        String confirmed = loadConfirmed(context);
        // With a confirmed origin, add puts it at the front even if the stored history lacks it.
        List<String> history = confirmed == null
                ? ServerOriginHistory.decode(encoded)
                : ServerOriginHistory.add(encoded, confirmed);
        String canonical = ServerOriginHistory.encode(history);
        // A missing key counts as an empty string, so with nothing stored and nothing confirmed no
        // write happens; a duplicate or invalid line makes the strings differ and rewrites the
        // key.
        if (!canonical.equals(encoded == null ? "" : encoded)
                && !preferences.edit().putString(ORIGIN_HISTORY_KEY, canonical).commit()) {
            throw new IllegalStateException("Could not repair the server origin history");
        }
        return history;
    }

    /** Entfernt exakt eine normalisierte Origin; die Aktion ist idempotent. */
    public static void removeFromHistory(Context context, String origin) {
        SharedPreferences preferences = preferences(context);
        String target = normalizeHttpsOrigin(origin);
        List<String> history = ServerOriginHistory.remove(
                preferences.getString(ORIGIN_HISTORY_KEY, null), target);
        SharedPreferences.Editor editor = preferences.edit()
                .putString(ORIGIN_HISTORY_KEY, ServerOriginHistory.encode(history));
        // The stored confirmed value is compared exactly with the canonical target and, on a
        // match, removed in the same commit as the history.
        if (target.equals(preferences.getString(CONFIRMED_ORIGIN_KEY, null))) {
            editor.remove(CONFIRMED_ORIGIN_KEY);
        }
        if (!editor.commit()) {
            throw new IllegalStateException("Could not remove the server origin");
        }
    }

    public static void clearHistory(Context context) {
        if (!preferences(context).edit()
                .remove(CONFIRMED_ORIGIN_KEY)
                .remove(ORIGIN_HISTORY_KEY)
                .commit()) {
            throw new IllegalStateException("Could not clear the server origin history");
        }
    }

    /**
     * Removes only the confirmed origin; the history stays, so loadHistory can still offer it.
     */
    public static void clear(Context context) {
        if (!preferences(context).edit().remove(CONFIRMED_ORIGIN_KEY).commit()) {
            throw new IllegalStateException("Could not clear the confirmed server origin");
        }
    }

    private static SharedPreferences preferences(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is required");
        }
        // The given context is the fallback when getApplicationContext returns null.
        Context applicationContext = context.getApplicationContext();
        return (applicationContext == null ? context : applicationContext)
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

}
