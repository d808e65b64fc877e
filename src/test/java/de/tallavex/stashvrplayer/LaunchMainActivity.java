/*
 * Manual launcher that runs the real MainActivity under Robolectric and keeps it alive so the
 * loopback bridge can be reached from outside. With -Dserver it fills and submits the setup form,
 * then prints either the setup error or the loaded URL, the bridge address and a fresh pairing
 * nonce. It then sleeps for the given seconds and shuts the activity down through its lifecycle.
 */
package de.tallavex.stashvrplayer;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.tallavex.stashvrplayer.tcode.LoopbackHttpServer;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in Robolectric, its host here (not part of the normal test run):
 * mvn -B test -Dtest=LaunchMainActivity [-Dserver=ADDRESS] [-Ddeovr=true] [-Dseconds=300]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMainActivity {
    @Test
    public void run() throws Exception {
        // setup() drives create, start and resume, so a previously confirmed origin is opened even
        // without -Dserver.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String server = System.getProperty("server");
        if (server != null) {
            ((EditText) activity.findViewById(R.id.server_address)).setText(server);
            ((CheckBox) activity.findViewById(R.id.deovr_compatibility)).setChecked(Boolean.getBoolean("deovr"));
            activity.findViewById(R.id.connect).performClick();
        }
        TextView error = activity.findViewById(R.id.error);
        // The error view exists only in the setup layout; once the WebView is the content view
        // this lookup returns null.
        if (error != null) {
            System.out.println("Setup screen; error: " + error.getText());
        } else {
            WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("Bridge: http://127.0.0.1:" + LoopbackHttpServer.DEFAULT_PORT);
            Object bridge = shadowOf(webView).getJavascriptInterface("StashVrTCode");
            Method nonce = bridge.getClass().getMethod("pairingNonce");
            // Needed because the interface object is an anonymous class, whose public method
            // cannot otherwise be invoked reflectively from another package.
            nonce.setAccessible(true);
            System.out.println("Pairing nonce (valid 60 s): " + nonce.invoke(bridge));
        }
        // Defaults to 300 seconds; the bridge only listens while this thread sleeps.
        Thread.sleep(Long.getLong("seconds", 300L) * 1000L);
        // Runs onPause and onDestroy, so the service is stopped and closed before the test ends.
        controller.pause().stop().destroy();
    }
}
