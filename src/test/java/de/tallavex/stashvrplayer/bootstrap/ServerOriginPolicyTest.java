/*
 * Pins the origin rules behind the setup screen: ServerOriginPolicy's canonical HTTPS form,
 * StashVrServerBinding's navigation check and stored-origin loading, and ServerOriginHistory's
 * decoding, ordering and size limit. The tests run under Robolectric so real SharedPreferences
 * back the loading test.
 */
package de.tallavex.stashvrplayer.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerOriginPolicyTest {
    @Test
    public void normalizeHttpsOrigin() {
        // Surrounding whitespace, upper-case letters, the default port 443 and a trailing slash
        // are all removed.
        assertEquals("https://stash.example", ServerOriginPolicy.normalizeHttpsOrigin(" HTTPS://Stash.Example:443/ "));
        assertEquals("https://stash.example:9999", ServerOriginPolicy.normalizeHttpsOrigin("https://stash.example:9999"));
        // Punycode labels are only lower-cased, not decoded.
        assertEquals("https://xn--bcher-kva.example", ServerOriginPolicy.normalizeHttpsOrigin("https://XN--Bcher-KVA.example"));
        // IPv6 literals keep their brackets, and a non-default port is kept.
        assertEquals("https://[::1]:8443", ServerOriginPolicy.normalizeHttpsOrigin("https://[::1]:8443"));
        // Rejected: plain http, a path, a query, user info, port 0, a 64-char label (one over the
        // DNS label limit), no scheme, empty and null.
        for (String bad : new String[] {"http://stash.example", "https://stash.example/web", "https://stash.example?a=1",
                "https://user@stash.example", "https://stash.example:0", "https://" + "a".repeat(64) + ".example", "stash.example", "", null}) {
            assertThrows(String.valueOf(bad), IllegalArgumentException.class,
                    () -> ServerOriginPolicy.normalizeHttpsOrigin(bad));
        }
    }

    @Test
    public void isTopLevelUrlAllowed() {
        String origin = "https://stash.example";
        // Host case and an explicit 443 do not matter, and any path or query on the origin is
        // allowed.
        assertTrue(StashVrServerBinding.isTopLevelUrlAllowed("https://STASH.example:443/scenes?x=1", origin));
        assertTrue(StashVrServerBinding.isTopLevelUrlAllowed("https://www.sexlikereal.com/scenes", origin));
        // The external host is matched as a host, not by suffix text, and the origin host with
        // extra labels after it is rejected too.
        assertFalse(StashVrServerBinding.isTopLevelUrlAllowed("https://evilsexlikereal.com/", origin));
        assertFalse(StashVrServerBinding.isTopLevelUrlAllowed("https://stash.example.evil.example/", origin));
        // A different port or plain http does not count as the same origin.
        assertFalse(StashVrServerBinding.isTopLevelUrlAllowed("https://stash.example:8443/", origin));
        assertFalse(StashVrServerBinding.isTopLevelUrlAllowed("http://stash.example/", origin));
    }

    @Test
    public void historyRules() {
        // Stored history is newline-separated; entries are normalized, invalid ones dropped and a
        // later duplicate of an earlier one removed.
        String stored = "https://b.example\nnot a url\nhttps://A.example:443\nhttps://b.example";
        assertEquals(Arrays.asList("https://b.example", "https://a.example"), ServerOriginHistory.decode(stored));
        // Adding an origin already present moves it to the front instead of duplicating it.
        assertEquals(Arrays.asList("https://a.example", "https://b.example"), ServerOriginHistory.add(stored, "https://a.example"));
        String full = "";
        // Ten adds keep only the newest eight: s10 first and s3 last, with s1 and s2 evicted.
        for (int i = 1; i <= 10; i++) {
            full = ServerOriginHistory.encode(ServerOriginHistory.add(full, "https://s" + i + ".example"));
        }
        assertEquals(8, ServerOriginHistory.decode(full).size());
        assertEquals("https://s10.example", ServerOriginHistory.decode(full).get(0));
        assertEquals("https://s3.example", ServerOriginHistory.decode(full).get(7));
    }

    @Test
    public void loadConfirmedDropsATamperedValueAndRewritesANonCanonicalOne() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = context.getSharedPreferences("stash_vr_server_binding", Context.MODE_PRIVATE);
        // A value with a path is not an origin, so loading returns null and deletes it.
        preferences.edit().putString("confirmed_https_origin", "https://stash.example/login").commit();
        assertNull(StashVrServerBinding.loadConfirmed(context));
        assertFalse(preferences.contains("confirmed_https_origin"));
        // A valid but non-canonical value is accepted and rewritten in canonical form.
        preferences.edit().putString("confirmed_https_origin", "HTTPS://Stash.Example:443").commit();
        assertEquals("https://stash.example", StashVrServerBinding.loadConfirmed(context));
        assertEquals("https://stash.example", preferences.getString("confirmed_https_origin", null));
    }
}
