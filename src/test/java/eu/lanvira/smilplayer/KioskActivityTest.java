package eu.lanvira.smilplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KioskActivityTest {

    private final MockWebServer central = new MockWebServer();

    @Before public void setUp() throws Exception {
        central.start();
        App.get().config.edit().putString("centralUrl", central.url("/").toString()).commit();
    }

    @After public void tearDown() throws Exception { central.shutdown(); }

    static KioskActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(KioskActivity.class, launcher).setup().get();
    }

    static WebView webView(KioskActivity a) {
        FrameLayout root = (FrameLayout) ((FrameLayout) a.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) root.getChildAt(0);
    }

    @Test public void launchSeedsTheSlotServesThePlayerAndStartsTheService() throws Exception {
        KioskActivity a = launch();

        File index = new File(a.getFilesDir(), "web/slots/0.0.0/index.html");
        assertTrue(index.isFile());
        String url = shadowOf(webView(a)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        String bundled;
        try (InputStream in = a.getAssets().open("player/index.html")) { bundled = WebAppServer.slurpStream(in); }
        try (InputStream in = new URL(url).openStream()) { assertEquals(bundled, WebAppServer.slurpStream(in)); }

        Intent svc = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(PlayerService.class.getName(), svc.getComponent().getClassName());
    }
}
