/*
 * Shows a setup screen until a server origin is confirmed, then swaps in a WebView on that origin
 * and runs a NativeTCodeService beside it. A typed address or history tap goes through connect,
 * which validates and stores it, and then open, which builds the service, registers the battery
 * receiver, starts the service and only then creates the WebView. The service field doubles as the
 * "connected" flag for back, pause, resume and destroy, and closeService is the single teardown
 * path that undoes open. The DeoVR checkbox value is read once, when open builds the service.
 */
package de.tallavex.stashvrplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.tallavex.stashvrplayer.bootstrap.StashVrServerBinding;
import de.tallavex.stashvrplayer.tcode.NativeTCodeService;

import java.io.IOException;

/** Setup screen for the server origin, then the server's page in a WebView with the TCode bridge. */
public class MainActivity extends Activity {
    /**
     * Key in this activity's own preferences: the checkbox listener writes it on every change, and
     * open reads it when it builds the service.
     */
    private static final String DEOVR_KEY = "deovr_compatibility";

    /**
     * Null whenever no server is open; onBackPressed, onPause and onResume all branch on it.
     */
    private NativeTCodeService service;
    private WebView webView;

    /**
     * Converts the sticky battery broadcast to a percentage, e.g. level 3 of scale 4 gives 3 * 100
     * / 4 = 75; a missing level (-1) or a zero scale is skipped, and -1 is passed for the two
     * other status values.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (service != null && level >= 0 && scale > 0) {
                service.updateDeviceStatus(level * 100 / scale, -1, -1);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null result means no usable confirmed origin, so the setup screen is shown instead of
        // a page.
        String confirmed = StashVrServerBinding.loadConfirmed(this);
        if (confirmed == null) {
            showSetup(null);
        } else {
            open(confirmed);
        }
    }

    private void showSetup(String error) {
        // Each call rebuilds the layout and rebinds every listener, so it also serves as the way
        // back from the WebView; a null error leaves the error text empty.
        setContentView(R.layout.activity_main);
        CheckBox deoVr = findViewById(R.id.deovr_compatibility);
        deoVr.setChecked(getPreferences(MODE_PRIVATE).getBoolean(DEOVR_KEY, false));
        deoVr.setOnCheckedChangeListener((view, checked) ->
                getPreferences(MODE_PRIVATE).edit().putBoolean(DEOVR_KEY, checked).apply());
        ((TextView) findViewById(R.id.error)).setText(error);
        EditText address = findViewById(R.id.server_address);
        findViewById(R.id.connect).setOnClickListener(view -> connect(address.getText().toString()));
        findViewById(R.id.clear_history).setOnClickListener(view -> {
            StashVrServerBinding.clearHistory(this);
            showHistory();
        });
        showHistory();
    }

    private void showHistory() {
        LinearLayout list = findViewById(R.id.history);
        // Cleared first so redrawing after a removal or clear does not duplicate buttons.
        list.removeAllViews();
        for (String origin : StashVrServerBinding.loadHistory(this)) {
            Button entry = new Button(this);
            entry.setText(origin);
            entry.setOnClickListener(view -> connect(origin));
            // A long press forgets one origin and redraws; returning true consumes the press so no
            // click follows.
            entry.setOnLongClickListener(view -> {
                StashVrServerBinding.removeFromHistory(this, origin);
                showHistory();
                return true;
            });
            list.addView(entry);
        }
    }

    private void connect(String address) {
        final String origin;
        try {
            // saveConfirmed both validates and stores; its IllegalArgumentException message is
            // shown as is, and nothing is opened.
            origin = StashVrServerBinding.saveConfirmed(this, address);
        } catch (IllegalArgumentException error) {
            ((TextView) findViewById(R.id.error)).setText(error.getMessage());
            return;
        }
        open(origin);
    }

    private void open(final String origin) {
        // The DeoVR flag is fixed here; toggling the checkbox later has no effect until the next
        // open.
        service = new NativeTCodeService(origin, getPreferences(MODE_PRIVATE).getBoolean(DEOVR_KEY, false));
        // Registered before start so that closeService, which unregisters whenever service is
        // non-null, stays balanced when start fails.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (!startService()) {
            return;
        }
        // A final copy, because closeService nulls the field while the JavaScript interface may
        // still be called.
        final NativeTCodeService bridge = service;
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true blocks the navigation, so only URLs that isTopLevelUrlAllowed
                // accepts for this origin are loaded.
                return !StashVrServerBinding.isTopLevelUrlAllowed(request.getUrl().toString(), origin);
            }
        });
        // The page gets one method, pairingNonce, under the name StashVrTCode; it is the first
        // step of pairing with the service.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String pairingNonce() {
                return bridge.issuePairingNonce();
            }
        }, "StashVrTCode");
        setContentView(webView);
        webView.loadUrl(origin);
    }

    /** A failed start closes the service and shows the setup screen with the message. */
    private boolean startService() {
        // On a failed start the service is gone afterwards and the setup screen is showing, so
        // callers must not touch service after false.
        try {
            service.start();
            return true;
        } catch (IOException error) {
            closeService();
            showSetup(error.getMessage());
            return false;
        }
    }

    private void closeService() {
        if (service == null) {
            return;
        }
        // Undoes the registerReceiver in open; reaching here means open registered it.
        unregisterReceiver(batteryReceiver);
        try {
            service.close();
        } catch (IOException ignored) {
            // Leaving the server ignores release failures.
        }
        service = null;
        // Dropping the WebView makes onBackPressed stop routing back presses into it.
        webView = null;
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history; on the first page it leaves the server, closing the
        // service and forgetting the confirmed origin, and with no server open it falls back to
        // the default behaviour.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (service != null) {
            closeService();
            StashVrServerBinding.clear(this);
            showSetup(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        if (service != null) {
            // Pause only stops output, the service object is kept so onResume can restart it.
            service.stopOnPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (service != null) {
            // This also runs right after onCreate has opened a server, so start is called on an
            // already started service; a failure here drops back to the setup screen.
            startService();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the receiver and the service if a server is still open; a no-op otherwise.
        closeService();
        super.onDestroy();
    }
}
