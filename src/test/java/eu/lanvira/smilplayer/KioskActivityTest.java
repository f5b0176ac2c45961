package eu.lanvira.smilplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KioskActivityTest {

    private final Central central = new Central();

    @Before public void setUp() throws Exception { central.start(); }

    @After public void tearDown() throws Exception { central.server.shutdown(); }

    /**
     * Uses the same MAIN/LAUNCHER intent a home screen sends and runs setup() (create, start,
     * resume, visible), so onCreate work such as slot seeding and the service start is done on
     * return.
     */
    static KioskActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(KioskActivity.class, launcher).setup().get();
    }

    static WebView webView(KioskActivity a) {
        // Walks android.R.id.content to its first child, the kiosk root, then to child 0, the
        // player WebView; the casts throw ClassCastException if the activity's view tree is
        // reordered.
        FrameLayout root = (FrameLayout) ((FrameLayout) a.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(0);
    }

    /** Robolectric's WebView ignores layout(): gives it the frame a device's layout pass would. */
    static void layOut(WebView wv, int width, int height) throws Exception {
        // A View's width is mRight minus mLeft and its height is mBottom minus mTop; with mLeft
        // and mTop still 0, setting only mRight and mBottom gives a width by height frame, for
        // example 48 by 48 in the screenshot test.
        java.lang.reflect.Field right = View.class.getDeclaredField("mRight"), bottom = View.class.getDeclaredField("mBottom");
        right.setAccessible(true);
        bottom.setAccessible(true);
        right.setInt(wv, width);
        bottom.setInt(wv, height);
    }

    @Test public void launchSeedsTheSlotServesThePlayerAndStartsTheService() throws Exception {
        KioskActivity a = launch();

        File index = new File(a.getFilesDir(), "web/slots/0.0.0/index.html");
        assertTrue(index.isFile());
        String url = shadowOf(webView(a)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        String bundled;
        try (InputStream in = a.getAssets().open("player/index.html")) { bundled = WebAppServer.slurpStream(in); }
        // Fetches the loaded URL over a real socket, so the activity's server must already be
        // listening when launch() returns.
        try (InputStream in = new URL(url).openStream()) { assertEquals(bundled, WebAppServer.slurpStream(in)); }

        // getNextStartedService pops the first recorded service start, so the activity's
        // PlayerService start must be that first one.
        Intent svc = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(PlayerService.class.getName(), svc.getComponent().getClassName());
    }

    @Test public void aGoneRendererIsReplacedByANewWebViewThatLoadsThePlayer() {
        KioskActivity a = launch();
        WebView old = webView(a);
        String url = shadowOf(old).getLastLoadedUrl();

        // The client must report the crash as handled (true), and must cope with the null detail
        // passed here.
        assertTrue(shadowOf(old).getWebViewClient().onRenderProcessGone(old, null));
        // Drains the main looper so that any work the handler posted runs before the view tree is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();

        WebView fresh = webView(a);
        assertNotSame(old, fresh);
        assertEquals(url, shadowOf(fresh).getLastLoadedUrl());
        // The replacement WebView must get a NativeBridge again under __nativeProvisioning, or the
        // page would lose its bridge after a renderer crash.
        assertTrue(shadowOf(fresh).getJavascriptInterface("__nativeProvisioning") instanceof NativeBridge);
        assertEquals(2, ((FrameLayout) fresh.getParent()).getChildCount()); // the tap trigger is back above it
    }

    @Test public void onlyTheLocalServerMayBeNavigatedToInTheMainFrame() {
        WebView wv = webView(launch());
        WebViewClient client = shadowOf(wv).getWebViewClient();
        String local = shadowOf(wv).getLastLoadedUrl() + "next.html";

        assertTrue(client.shouldOverrideUrlLoading(wv, request("https://example.com/", true)));
        assertFalse(client.shouldOverrideUrlLoading(wv, request(local, true)));
        assertTrue(client.shouldOverrideUrlLoading(wv, request(local.replace("/next.html", "@example.com/"), true)));
        // A non-main-frame request to an outside host returns false, so subresources such as
        // iframes load normally.
        assertFalse(client.shouldOverrideUrlLoading(wv, request("https://example.com/ad.html", false)));
        // The deprecated String overload is checked separately and must refuse a file: URL.
        assertTrue(client.shouldOverrideUrlLoading(wv, "file:///sdcard/x.html"));
    }

    /**
     * Four taps leave the root with two children, the fifth adds the overlay as a third child, and
     * five more taps remove it again.
     */
    @Test public void fiveCornerTapsToggleTheDebugOverlay() {
        KioskActivity a = launch();
        FrameLayout root = (FrameLayout) webView(a).getParent();
        View corner = root.getChildAt(1);

        for (int i = 0; i < 4; i++) corner.performClick();
        assertEquals(2, root.getChildCount());
        corner.performClick();
        assertEquals(3, root.getChildCount());
        for (int i = 0; i < 5; i++) corner.performClick();
        assertEquals(2, root.getChildCount());
    }

    /**
     * Settings from an earlier run must apply at launch: landscape orientation, the debug overlay
     * as a third child, and maintenance shown as loaded HTML with a black background instead of
     * the player URL.
     */
    @Test public void runtimeSettingsFromAnEarlierRunApplyAtLaunch() {
        Identity.putRuntime("orientation", "landscape");
        Identity.putRuntime("debugOverlay", true);
        Identity.setMaintenance(true);
        Identity.init(App.get()); // as after a restart: read back from files/runtime.json

        KioskActivity a = launch();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(3, ((FrameLayout) webView(a).getParent()).getChildCount());
        // getLastLoadData holds HTML passed through loadData, and "background:#000" is the marker
        // these tests use to detect the maintenance screen.
        assertTrue(shadowOf(webView(a)).getLastLoadData().data.contains("background:#000"));
    }

    /**
     * Minimal WebResourceRequest: only the URL and isForMainFrame vary, while the method,
     * redirect, gesture and header values are fixed (headers are null).
     */
    private static android.webkit.WebResourceRequest request(String url, boolean mainFrame) {
        return new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
