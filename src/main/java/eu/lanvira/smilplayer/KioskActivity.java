package eu.lanvira.smilplayer;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The kiosk surface: one fullscreen WebView pointed at the local slot HTTP server.
 * - Hardened WebView (file/content access off, universal-file off, popups blocked,
 *   navigation limited to the local server) with a rate-limited console→log bridge.
 * - NativeBridge exposed as __nativeProvisioning.
 * - Fullscreen + keep-screen-on; renderer-crash recovery; lock task.
 */
public class KioskActivity extends Activity {

    /**
     * A weak reference lets the static helpers reach the live activity without keeping a destroyed
     * one in memory. Each onCreate replaces it.
     */
    private static WeakReference<KioskActivity> CURRENT = new WeakReference<>(null);
    public static KioskActivity current() { return CURRENT.get(); }

    /** Reapply the orientation on the live activity (after a provision/remote set). */
    public static void reapplyOrientation() {
        KioskActivity k = CURRENT.get();
        // The hop to the UI thread lets callers on any thread use this. When no activity is alive,
        // the call does nothing.
        if (k != null) k.runOnUiThread(k::applyOrientation);
    }

    /** Toggle the diagnostic debug overlay on the live activity (or any time). */
    public static void setDebugOverlayStatic(boolean on) {
        KioskActivity k = CURRENT.get();
        if (k != null) k.runOnUiThread(() -> k.setDebugOverlay(on));
    }

    private WebView webView;
    private WebAppServer server;
    private OtaManager ota;
    private FrameLayout root;
    private DebugOverlay debugOverlay;
    private View tapTrigger;
    private int port;
    /**
     * These are the times of the last five corner taps, written round-robin. A slot still at 0 has
     * never been filled.
     */
    private long[] cornerTaps = new long[5];
    private int cornerTapIdx = 0;

    /** Show/hide the on-screen debug panel; attaches over the live web content. */
    public void setDebugOverlay(boolean on) {
        try {
            if (on) {
                if (debugOverlay == null) debugOverlay = new DebugOverlay(this);
                debugOverlay.attach(root);
                debugOverlay.start();
                // keep the top-left trigger above the overlay panel
                if (tapTrigger != null) tapTrigger.bringToFront();
            } else if (debugOverlay != null) {
                debugOverlay.stop();
                debugOverlay.detach();
            }
        } catch (Exception e) { Logr.w("debug overlay: " + e.getMessage()); }
    }

    private boolean isDebugOverlayOn() { return debugOverlay != null && debugOverlay.isAttached(); }

    /**
     * A transparent 96dp hot-zone in the top-LEFT corner counts taps — tap it
     * 5 times within 3 s to toggle the debug overlay. It captures only taps in
     * that corner (everything else still reaches the WebView).
     */
    private void installDebugTapTrigger() {
        try {
            // Converts 96dp to pixels. At density 2.0 this gives 192 px.
            final int sizePx = Math.round(96 * getResources().getDisplayMetrics().density);
            View hot = new View(this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sizePx, sizePx);
            lp.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
            hot.setLayoutParams(lp);
            hot.setOnClickListener(v -> onCornerTap());
            root.addView(hot); // added last → above the WebView within the corner
            tapTrigger = hot;
        } catch (Exception e) { Logr.w("debug trigger: " + e.getMessage()); }
    }

    private void onCornerTap() {
        long now = SystemClock.elapsedRealtime();
        // The index wraps modulo 5, so each new tap overwrites the oldest of the five.
        cornerTaps[cornerTapIdx % cornerTaps.length] = now;
        cornerTapIdx++;
        boolean all = true;
        // The overlay toggles only when all five slots are filled and each is within 3000 ms of
        // now. Taps at 0, 500, 1000, 1500 and 2000 ms toggle it on the fifth tap. A sixth tap at
        // 3600 ms does not, because 3600 - 500 > 3000.
        for (long t : cornerTaps) if (t == 0 || now - t > 3000) { all = false; break; }
        if (all) {
            // Clearing the ring means the next tap cannot re-toggle at once. Five fresh taps are
            // needed.
            cornerTaps = new long[cornerTaps.length];
            cornerTapIdx = 0;
            setDebugOverlay(!isDebugOverlayOn());
        }
    }

    /** Apply the configured orientation unless it already matches. */
    private void applyOrientation() {
        try {
            int target = orientationConst(Identity.orientation());
            if (getRequestedOrientation() == target) return; // avoid re-requesting the running orientation
            setRequestedOrientation(target);
        } catch (Exception e) { Logr.w("orientation: " + e.getMessage()); }
    }

    private static int orientationConst(String o) {
        // Null and unknown values fall through to portrait. Matching ignores case.
        switch (o == null ? "" : o.toLowerCase()) {
            case "landscape": return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case "reverselandscape": return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case "reverseportrait": return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case "sensor": return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
            case "auto": return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
            case "nosensor": return ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
            case "unspecified": return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            case "portrait": default: return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so reapplyOrientation and the other static helpers reach this instance from
        // the start of its setup.
        CURRENT = new WeakReference<>(this);
        applyOrientation();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ota = new OtaManager(this);
        // The fallback serve directory below uses the same "0.0.0" name.
        ota.seed("0.0.0");
        // Crash-loop safety: if the current slot's first launch was never
        // committed, fall back to the last good slot.
        if (ota.isPending()) {
            String good = ota.rollback();
            Logr.i("ota pending not committed at boot → rolled back to " + good);
        }

        webView = new WebView(this);
        configureWebView(webView);
        // The interface is added before any page loads, so the first player page can already see
        // window.__nativeProvisioning.
        webView.addJavascriptInterface(new NativeBridge(), "__nativeProvisioning");
        root = new FrameLayout(this);
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // debug-overlay corner trigger
        installDebugTapTrigger();

        try {
            // The supplier re-reads ota.serveDir() each time it is called instead of fixing one
            // directory at startup.
            server = new WebAppServer(() -> {
                // Prefer the OTA-slot's current content; fall back to the
                // seeded slot directory.
                File serve = ota.serveDir();
                return serve != null ? serve
                        : new File(getFilesDir(), "web/slots/0.0.0");
            }, App.get().centralUrl());
            port = server.start();
        } catch (Exception e) {
            Logr.e("web server start failed: " + e.getMessage());
        }

        // port stays 0 when start() throws, so this also covers a failed start. Returning here
        // skips the service, the page load and lock task.
        if (port <= 0) {
            // Without a web server the shell is stuck: schedule a relaunch and
            // finish this activity.
            Logr.e("web server has no port → scheduling relaunch");
            App.get().scheduleRelaunch();
            finish();
            return;
        }

        Intent svc = new Intent(this, PlayerService.class);
        // From API 26, startForegroundService is the required call here. The service must then
        // call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc); else startService(svc);

        loadPlayer();
        enterKiosk();
        // On Android 10+ a backgrounded app can't launch activities unless it
        // holds "display over other apps"; request it so relaunches keep working.
        // Device-owner kiosks skip the request. Best-effort; non-blocking.
        ensureBackgroundLaunchPermission();

        if (Identity.debugOverlay()) setDebugOverlay(true);
    }

    /** Ask for SYSTEM_ALERT_WINDOW so the app can start activities while backgrounded. */
    private void ensureBackgroundLaunchPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return; // no gate pre-Q
        try {
            if (Settings.canDrawOverlays(this)) return;
            // Device-owner kiosks: don't bother the user.
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm != null && dpm.isDeviceOwnerApp(getPackageName())) return;
            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            Logr.w("requested draw-over-other-apps — needed for watchdog relaunch on Android 10+ without device-owner");
        } catch (Exception e) {
            Logr.w("background-launch permission request: " + e.getMessage());
        }
    }

    @SuppressWarnings("deprecation")
    private void configureWebView(WebView wv) {
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Media must autoplay with no one touching the screen.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // These are wrapped separately so a failure here cannot abort the rest of the
        // configuration.
        try { s.setAllowFileAccessFromFileURLs(false); s.setAllowUniversalAccessFromFileURLs(false); } catch (Exception ignore) {}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // A black background shows until the page paints, instead of white.
        wv.setBackgroundColor(Color.BLACK);

        wv.setWebChromeClient(new WebChromeClient() {
            // Forward at most 50 console messages per second to the log.
            private long lastLog = 0; private int logsThisSecond = 0;
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                long now = SystemClock.elapsedRealtime();
                // This opens a new one-second window once more than 1000 ms have passed since the
                // last window began.
                if (now - lastLog > 1000) { lastLog = now; logsThisSecond = 0; }
                // The post-increment lets exactly 50 messages through per window and drops the
                // rest. Returning true either way keeps WebView from logging them itself.
                if (logsThisSecond++ < 50) {
                    try { Logr.player(String.valueOf(cm.messageLevel()), cm.message(), cm.sourceId(), cm.lineNumber()); } catch (Exception ignore) {}
                }
                return true;
            }
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Returning false means no popup window is created.
                return false; // block popup windows
            }
        });

        wv.setWebViewClient(new WebViewClient() {
            // Only the local app is loadable; everything else is blocked.
            private boolean blocked(String url) {
                if (url == null) return true;
                // port is read when the check runs, so the check uses the port the server actually
                // started on. Scheme, host and port are compared whole, so a user-info part such as
                // "127.0.0.1:<port>@" before another host does not pass.
                Uri u = Uri.parse(url);
                return !("http".equals(u.getScheme()) && "127.0.0.1".equals(u.getHost()) && u.getPort() == port);
            }
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return blocked(url);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Only main-frame navigations are checked here. Returning false lets WebView load
                // the URL.
                if (req != null && req.isForMainFrame() && blocked(req.getUrl().toString())) {
                    Logr.w("blocked navigation to " + req.getUrl());
                    return true;
                }
                return false;
            }
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                Logr.e("renderer gone → recreating WebView");
                recoverRenderer();
                // After returning true, the crashed WebView must not be used again, so
                // recoverRenderer replaces it.
                return true; // handled; don't let the system kill the app
            }
        });
    }

    private void loadPlayer() {
        if (Identity.isMaintenance()) {
            // Maintenance mode shows an inline black page and does not touch the local server.
            webView.loadData("<body style='margin:0;background:#000'></body>", "text/html", "utf-8");
        } else {
            webView.loadUrl("http://127.0.0.1:" + port + "/");
        }
    }

    /** Reload the player page (blank in maintenance mode). */
    public void reloadPlayer() {
        runOnUiThread(() -> {
            if (Identity.isMaintenance()) { blank(); } else { webView.loadUrl("http://127.0.0.1:" + port + "/"); }
        });
    }

    /** Black out (maintenance mode). */
    public void blank() {
        runOnUiThread(() -> webView.loadData("<body style='margin:0;background:#000'></body>", "text/html", "utf-8"));
    }

    /** Evaluate JS in the WebView; the callback gets null if that isn't possible. */
    void evalWeb(final String js, final ValueCallback<String> cb) {
        // The callback receives null when there is no WebView or the call throws, so callers
        // always get an answer.
        try { if (webView != null) webView.evaluateJavascript(js, cb); else if (cb != null) cb.onReceiveValue(null); }
        catch (Exception e) { if (cb != null) cb.onReceiveValue(null); }
    }

    /** Currently-active OTA version, "0.0.0" if unknown. */
    String bundleVersion() {
        String v;
        try { v = ota != null ? ota.currentVersion() : null; } catch (Exception e) { return "0.0.0"; }
        return v != null ? v : "0.0.0";
    }

    private void recoverRenderer() {
        runOnUiThread(() -> {
            // The old WebView is detached from root and destroyed. The replacement never reuses
            // it.
            try { removeFromParent(webView); webView.destroy(); } catch (Exception ignore) {}
            webView = new WebView(this);
            configureWebView(webView);
            webView.addJavascriptInterface(new NativeBridge(), "__nativeProvisioning");
            // removeAllViews also drops the tap trigger and overlay views, so the trigger and an
            // overlay that was on are re-added below. The WebView goes in at index 0 so they stay
            // above it.
            boolean overlayOn = isDebugOverlayOn();
            root.removeAllViews();
            root.addView(webView, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            installDebugTapTrigger(); // keep the overlay trigger alive
            if (overlayOn) debugOverlay.attach(root); // keep the overlay alive
            loadPlayer();
        });
    }

    private void removeFromParent(View v) {
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }

    /**
     * Capture the player's current frame as PNG bytes. Drawing happens on the
     * UI thread; the caller blocks up to 5 s. Returns null if the surface isn't
     * ready, the capture fails or it times out.
     */
    public byte[] captureScreenshotPng() {
        // A one-element array lets the UI-thread lambda hand the bytes back to this thread.
        final byte[][] out = new byte[1][];
        final CountDownLatch done = new CountDownLatch(1);
        // Captures the current WebView so a renderer recovery mid-capture does not change which
        // view is drawn.
        final WebView wv = webView;
        runOnUiThread(() -> {
            try {
                if (wv == null) { done.countDown(); return; }
                int w = wv.getWidth(), h = wv.getHeight();
                // Width and height are 0 before layout. An early return counts down here and again
                // in finally, which is harmless once the latch is at 0.
                if (w <= 0 || h <= 0) { done.countDown(); return; }
                Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bmp);
                wv.draw(c);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 90 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 90, bos);
                bmp.recycle();
                out[0] = bos.toByteArray();
            } catch (Exception e) {
                Logr.w("screenshot: " + e.getMessage());
            } finally {
                done.countDown();
            }
        });
        // On timeout this returns null. A result written later is never read. Interruption is
        // re-flagged on the thread rather than swallowed.
        try { done.await(5000, TimeUnit.MILLISECONDS); }
        catch (InterruptedException ignore) { Thread.currentThread().interrupt(); }
        return out[0];
    }

    /** Enter lock task; as device owner, first allowlist this package for it. */
    private void enterKiosk() {
        // startLockTask and setLockTaskPackages need API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = new ComponentName(getPackageName(), DeviceAdmin.class.getName());
            if (dpm != null && dpm.isDeviceOwnerApp(getPackageName())) {
                // Allowlisting this package as device owner lets startLockTask enter full lock
                // task instead of screen pinning.
                dpm.setLockTaskPackages(admin, new String[]{ getPackageName() });
            }
            startLockTask();
        } catch (Exception e) {
            Logr.w("lock task not available: " + e.getMessage());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system can clear the immersive flags while the window is unfocused, so they are
        // reapplied each time focus returns.
        if (hasFocus) applyImmersive();
    }

    private void applyImmersive() {
        try {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } catch (Exception ignore) {}
    }

    @Override
    public void onBackPressed() { /* swallow — no escape from the kiosk */ }

    @Override
    protected void onDestroy() {
        if (server != null) server.stop();
        if (debugOverlay != null) debugOverlay.stop();
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
