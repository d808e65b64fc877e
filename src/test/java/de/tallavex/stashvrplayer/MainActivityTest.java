/*
 * Robolectric tests of MainActivity's screens driven through its real views. launch waits for the
 * bridge and DeoVR remote ports to be free before each activity, connect fills and submits the
 * setup form, and pairedToken repeats the page's pairing step to obtain a bearer token for Bridge
 * requests. The tests cover address validation, origin canonicalisation, navigation blocking,
 * history order and removal, tampered stored origins, battery forwarding and the pause and resume
 * of outputs.
 */
package de.tallavex.stashvrplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.tallavex.stashvrplayer.bootstrap.StashVrServerBinding;
import de.tallavex.stashvrplayer.tcode.Bridge;
import de.tallavex.stashvrplayer.tcode.DeoVrRemoteServer;
import de.tallavex.stashvrplayer.tcode.LoopbackHttpServer;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Same origin the Bridge helper sends in its Origin header, so requests match the origin the
     * activity opened.
     */
    private static final String ORIGIN = Bridge.ORIGIN;
    private ActivityController<MainActivity> controller;

    @After
    public void destroy() {
        if (controller != null) {
            controller.destroy();
        }
    }

    private MainActivity launch() {
        // Destroys any earlier activity first so its service releases the fixed ports before a new
        // one binds them.
        destroy();
        // Waits up to two seconds per port; a listener left over from the previous test would make
        // the new start fail.
        Bridge.refuses(LoopbackHttpServer.DEFAULT_PORT);
        Bridge.refuses(DeoVrRemoteServer.DEFAULT_PORT);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private MainActivity connect(String address, boolean deoVr) {
        MainActivity activity = launch();
        ((EditText) activity.findViewById(R.id.server_address)).setText(address);
        ((CheckBox) activity.findViewById(R.id.deovr_compatibility)).setChecked(deoVr);
        activity.findViewById(R.id.connect).performClick();
        return activity;
    }

    private static WebView webView(MainActivity activity) {
        // The content view's only child is the WebView after open; on the setup screen it is the
        // layout, so null is returned.
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return content instanceof WebView ? (WebView) content : null;
    }

    /** The page's first step: a nonce from the StashVrTCode interface, traded at /v1/pair. */
    private static String pairedToken(MainActivity activity) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("StashVrTCode");
        Method pairingNonce = bridge.getClass().getMethod("pairingNonce");
        pairingNonce.setAccessible(true);
        // The nonce goes straight to /v1/pair, which answers with the token used on later
        // requests.
        return Bridge.pair((String) pairingNonce.invoke(bridge));
    }

    private static String[] historyButtons(MainActivity activity) {
        LinearLayout list = activity.findViewById(R.id.history);
        String[] labels = new String[list.getChildCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = ((TextView) list.getChildAt(i)).getText().toString();
        }
        return labels;
    }

    @Test
    public void badAddressShowsItsErrorAndSavesNothing() {
        // Plain http is refused with saveConfirmed's message, and neither the confirmed origin nor
        // the history is written.
        MainActivity activity = connect("http://stash.example", false);
        assertEquals("Server address must be an absolute HTTPS origin",
                ((TextView) activity.findViewById(R.id.error)).getText().toString());
        assertNull(webView(activity));
        assertNull(StashVrServerBinding.loadConfirmed(activity));
        assertEquals(0, StashVrServerBinding.loadHistory(activity).size());
    }

    @Test
    public void connectSavesTheCanonicalOriginLoadsItAndStartsTheBridge() throws Exception {
        MainActivity activity = connect("HTTPS://Stash.Example:443/", false);
        assertEquals(ORIGIN, StashVrServerBinding.loadConfirmed(activity));
        assertEquals(Arrays.asList(ORIGIN), StashVrServerBinding.loadHistory(activity));
        assertEquals(ORIGIN, shadowOf(webView(activity)).getLastLoadedUrl());
        // A paired request for capabilities must report the opened origin as trusted.
        String capabilities = Bridge.get("/v1/capabilities?origin=" + ORIGIN, pairedToken(activity));
        assertTrue(capabilities, capabilities.startsWith("HTTP/1.1 200")
                && capabilities.contains("\"trustedOrigin\":\"" + ORIGIN + "\""));
    }

    @Test
    public void theWebViewStaysOnTheOriginOrTheExternalProvider() {
        WebView webView = webView(connect(ORIGIN, false));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // true means the WebViewClient blocks the navigation; false lets it load.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://evil.example/")));
        assertFalse(client.shouldOverrideUrlLoading(webView, request(ORIGIN + "/scenes/1")));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.sexlikereal.com/scene")));
    }

    private static WebResourceRequest request(String url) {
        // The proxy answers every method with the Uri; only getUrl is called by the activity's
        // client.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void historyIsNewestFirstAndLongPressOrClearForget() {
        // Saving three origins and then clearing the confirmed one leaves a history but no origin,
        // so launch stays on the setup screen.
        for (String origin : new String[] {"https://a.example", "https://b.example", "https://c.example"}) {
            StashVrServerBinding.saveConfirmed(RuntimeEnvironment.getApplication(), origin);
        }
        StashVrServerBinding.clear(RuntimeEnvironment.getApplication());
        MainActivity activity = launch();
        assertEquals(Arrays.asList("https://c.example", "https://b.example", "https://a.example"),
                Arrays.asList(historyButtons(activity)));
        ((LinearLayout) activity.findViewById(R.id.history)).getChildAt(1).performLongClick();
        assertEquals(Arrays.asList("https://c.example", "https://a.example"), Arrays.asList(historyButtons(activity)));
        activity.findViewById(R.id.clear_history).performClick();
        assertEquals(0, historyButtons(activity).length);
        assertEquals(0, StashVrServerBinding.loadHistory(activity).size());
    }

    @Test
    public void aHistoryTapConnectsAndBackOnTheFirstPageLeavesTheServer() {
        // Leaves the origin in the history but not confirmed, so the launch shows a button to tap.
        StashVrServerBinding.saveConfirmed(RuntimeEnvironment.getApplication(), ORIGIN);
        StashVrServerBinding.clear(RuntimeEnvironment.getApplication());
        MainActivity activity = launch();
        ((LinearLayout) activity.findViewById(R.id.history)).getChildAt(0).performClick();
        assertEquals(ORIGIN, shadowOf(webView(activity)).getLastLoadedUrl());
        assertTrue(Bridge.accepts(LoopbackHttpServer.DEFAULT_PORT));
        // The WebView has no history, so back leaves the server: the bridge port closes and the
        // confirmed origin is cleared while the history entry stays.
        activity.onBackPressed();
        assertNull(webView(activity));
        assertTrue(Bridge.refuses(LoopbackHttpServer.DEFAULT_PORT));
        assertNull(StashVrServerBinding.loadConfirmed(activity));
        assertEquals(Arrays.asList(ORIGIN), Arrays.asList(historyButtons(activity)));
    }

    @Test
    public void aLaunchOpensTheConfirmedOriginAndDropsATamperedOne() {
        StashVrServerBinding.saveConfirmed(RuntimeEnvironment.getApplication(), ORIGIN);
        assertEquals(ORIGIN, shadowOf(webView(launch())).getLastLoadedUrl());
        // Writes a path URL straight into the stored preference, which loadConfirmed must reject
        // and remove on the next launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("stash_vr_server_binding", 0).edit()
                .putString("confirmed_https_origin", "https://evil.example/phish").commit();
        MainActivity activity = launch();
        assertNull(webView(activity));
        assertTrue(activity.findViewById(R.id.connect).isShown());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("stash_vr_server_binding", 0)
                .contains("confirmed_https_origin"));
    }

    @Test
    public void theHeadsetBatteryReachesDeviceStatus() throws Exception {
        MainActivity activity = connect(ORIGIN, false);
        // Level 42 of scale 100 becomes 42; the controller levels passed as -1 are reported as
        // null.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Runs the main looper so the broadcast is delivered before the status is read.
        shadowOf(Looper.getMainLooper()).idle();
        String status = Bridge.get("/v1/device-status?origin=" + ORIGIN, pairedToken(activity));
        assertTrue(status, status.contains("\"headsetBatteryLevel\":42,\"leftControllerBatteryLevel\":null"));
    }

    @Test
    public void pauseStopsOutputAndTheDeoVrRemoteAndResumeRestartsThem() throws Exception {
        // With the DeoVR flag set, open also starts the remote on DeoVrRemoteServer.DEFAULT_PORT.
        MainActivity activity = connect(ORIGIN, true);
        String token = pairedToken(activity);
        assertTrue(Bridge.accepts(DeoVrRemoteServer.DEFAULT_PORT));
        // Pause closes the remote port and marks lifecycleActive false, while the loopback bridge
        // still answers, which is why invoke works here.
        controller.pause();
        assertTrue("DeoVR remote still accepts after pause", Bridge.refuses(DeoVrRemoteServer.DEFAULT_PORT));
        assertTrue(Bridge.invoke(token, "status", "{}").contains("\"lifecycleActive\":false"));
        // Resume goes through startService and brings the remote and output back.
        controller.resume();
        assertTrue(Bridge.accepts(DeoVrRemoteServer.DEFAULT_PORT));
        assertTrue(Bridge.invoke(token, "status", "{}").contains("\"lifecycleActive\":true"));
    }
}
