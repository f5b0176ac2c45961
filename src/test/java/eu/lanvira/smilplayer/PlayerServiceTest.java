package eu.lanvira.smilplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private final Central central = new Central();
    private ServiceController<PlayerService> service;

    @Before public void setUp() throws Exception {
        central.start();
        // tenantBaseUrl is central.url(), so every call the service makes reaches Central's
        // server.
        new NativeBridge().setIdentity("{\"deviceToken\":\"tok\",\"duid\":\"d1\",\"tenantBaseUrl\":\"" + central.url() + "\"}");
    }

    @After public void tearDown() throws Exception {
        if (service != null) service.destroy();
        central.server.shutdown();
    }

    private PlayerService startService() {
        service = Robolectric.buildService(PlayerService.class).create();
        return service.get();
    }

    /**
     * readUtf8 consumes the recorded body buffer, so each request's body can be parsed only once.
     */
    private static JSONObject json(RecordedRequest r) throws Exception { return new JSONObject(r.getBody().readUtf8()); }

    /**
     * Advances the Robolectric main looper's clock and runs everything scheduled within that span,
     * without waiting in real time.
     */
    private static void idleFor(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    @Test public void startReportsOverHttpWithoutSocketAndPostsAPriorFatalOnce() throws Exception {
        // A 404 on /ws keeps the socket from opening, which forces the HTTP path for reports.
        central.answers.put("/ws", new MockResponse().setResponseCode(404));
        // Leaves a fatal record, as a crash in an earlier run would.
        Logr.fatal("uncaught", new IllegalStateException("boom"));

        startService();
        RecordedRequest started = central.next("/device/lifecycle");
        assertEquals("Bearer tok", started.getHeader("Authorization"));
        assertEquals("started", json(started).getString("state"));
        JSONObject fatal = json(central.next("/device/logs"));
        assertTrue(fatal.getBoolean("fatal"));
        assertTrue(fatal.getJSONArray("lines").getString(0).contains("FATAL uncaught: java.lang.IllegalStateException: boom"));

        // A second start must report "started" again without resending the fatal, because the
        // first start consumed it.
        service.destroy();
        startService();
        assertEquals("started", json(central.next("/device/lifecycle")).getString("state"));
        // Waits 500 ms so any log upload would have reached the server before the check that none
        // did.
        Thread.sleep(500);
        assertFalse(central.requests.stream().anyMatch(r -> r.getPath().startsWith("/device/logs")));
    }

    @Test public void playReportsAndTelemetryAreSentPeriodically() throws Exception {
        central.answers.put("/ws", new MockResponse().setResponseCode(404));
        // A 60 s telemetry interval, so idleFor(60) below reaches the first telemetry send.
        App.get().config.edit().putInt("telemetryIntervalMs", 60_000).commit();
        startService();
        NativeBridge page = new NativeBridge();
        page.reportPlay("{\"media\":\"a.mp4\"}");
        page.reportPlay("{\"media\":\"b.png\"}");
        // Invalid JSON must be dropped without breaking the batch: the two valid events still
        // arrive, with b.png at index 1.
        page.reportPlay("not json");

        idleFor(60);

        assertEquals("b.png", json(central.next("/device/play")).getJSONArray("events").getJSONObject(1).getString("media"));
        JSONObject telemetry = json(central.next("/device/telemetry"));
        // Periodic telemetry is sent with snapshot false.
        assertFalse(telemetry.getBoolean("snapshot"));
        JSONObject data = telemetry.getJSONObject("data");
        assertEquals(12, data.getInt("appVersionCode"));
        assertEquals("0.0.0", data.getString("bundleVersion"));
        assertTrue(data.has("model") && data.has("androidVersion") && data.has("uptimeMs") && data.has("memTotal") && data.has("storageFree"));
    }

    /**
     * With the socket open, lifecycle and telemetry are announced over it, and a maintenance-on
     * command must set maintenance, send a lifecycle acknowledgement and switch the kiosk WebView
     * to the black maintenance page.
     */
    @Test public void aCommandFromTheSocketIsHandledAndReportsGoOverTheSocket() throws Exception {
        KioskActivity kiosk = KioskActivityTest.launch();
        startService();
        assertEquals("lifecycle", central.nextMessage("lifecycle").getString("type"));
        assertEquals(12, central.nextMessage("telemetry").getJSONObject("data").getInt("appVersionCode"));

        central.send("maintenance-on", "{}");

        assertEquals("maintenance-on", central.nextMessage("lifecycle").getString("state"));
        assertTrue(Identity.isMaintenance());
        assertTrue(shadowOf(KioskActivityTest.webView(kiosk)).getLastLoadData().data.contains("background:#000"));
    }

    /**
     * A close from Central with code 1001 must make the service reconnect and announce "started"
     * and telemetry again.
     */
    @Test public void aSocketClosedByCentralReopensAndReannounces() throws Exception {
        startService();
        central.nextMessage("lifecycle");
        okhttp3.WebSocket first = central.socket;
        central.socket = null;
        first.close(1001, "going away");

        assertEquals("started", central.nextMessage("lifecycle").getString("state"));
        central.nextMessage("telemetry");
    }

    /**
     * Each command must produce its report: snapshot data with appVersion 1.0.11, a log upload
     * containing the service's own "command socket open" line, a diagnostics result, and a PNG
     * screenshot.
     */
    @Test public void snapshotLogsDiagnosticsAndScreenshotCommandsReport() throws Exception {
        KioskActivity kiosk = KioskActivityTest.launch();
        WebView wv = KioskActivityTest.webView(kiosk);
        startService();

        central.send("snapshot", "{}");
        assertEquals("1.0.11", central.nextMessage("snapshot").getJSONObject("data").getString("appVersion"));

        central.send("logs-upload", "{}");
        assertTrue(json(central.next("/device/logs")).getJSONArray("lines").toString().contains("command socket open"));

        // A null payload must be accepted for diagnostics.
        central.send("diagnostics", null);
        JSONObject diag = central.nextMessage("diagnostics-result").getJSONObject("data");
        assertEquals(200, diag.getJSONObject("central").getInt("status"));
        // The SMIL URL is the tenant base URL plus playlists/devices/<duid>/smil, where the duid
        // is d1 from setUp.
        assertEquals(central.url() + "playlists/devices/d1/smil", diag.getJSONObject("smil").getString("url"));
        assertEquals(200, diag.getJSONObject("smil").getInt("status"));
        assertTrue(diag.getBoolean("wsClient"));

        // Gives the WebView a 48 by 48 frame so the screenshot has a size to draw.
        KioskActivityTest.layOut(wv, 48, 48);
        central.send("screenshot", "{}");
        RecordedRequest shot = central.next("/device/screenshot");
        assertEquals("image/png", shot.getHeader("Content-Type"));
        assertEquals("\u0089PNG", shot.getBody().readString(4, java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    /**
     * about:blank replaces the player, so the page sends no heartbeat. Nothing happens by 119 s,
     * and by 159 s the player URL must be reloaded with a content-watchdog error reported, which
     * puts the threshold between those two times.
     */
    @Test public void aStaleHeartbeatReloadsThePlayerAndReportsAnError() throws Exception {
        central.answers.put("/ws", new MockResponse().setResponseCode(404));
        WebView wv = KioskActivityTest.webView(KioskActivityTest.launch());
        String player = shadowOf(wv).getLastLoadedUrl();
        startService();
        wv.loadUrl("about:blank");

        idleFor(119);
        assertEquals("about:blank", shadowOf(wv).getLastLoadedUrl());
        idleFor(40);

        assertEquals(player, shadowOf(wv).getLastLoadedUrl());
        JSONObject error;
        // Skips earlier lifecycle posts, such as "started", until the error arrives.
        do error = json(central.next("/device/lifecycle")); while (!"error".equals(error.getString("state")));
        assertEquals("content-watchdog", error.getJSONObject("detail").getString("reason"));
    }
}
