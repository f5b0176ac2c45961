package eu.lanvira.smilplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: Robolectric stands in for Android and this does the host's part — sets
 * the config's centralUrl (CENTRAL_URL) and the device's ANDROID_ID (ANDROID_ID), launches
 * KioskActivity as the launcher does, gives the player WebView the display's size as a device's
 * layout pass would, creates the PlayerService it started and runs the main looper in step with
 * real time for START_SECONDS. It launches and lays out the way the tests do (KioskActivityTest).
 * Robolectric's WebView runs no script, so this also does the bundled page's part through
 * __nativeProvisioning: setIdentity(IDENTITY_FILE), reportHealthy() once, prints the page's info
 * line (getHardwareId(), getIdentity()), heartbeat() every 30 s.
 * Run by stubs/start (mvn -Pstart test).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        App.get().config.edit().putString("centralUrl", env("CENTRAL_URL", "http://127.0.0.1:8765")).commit();
        Settings.Secure.putString(App.get().getContentResolver(), Settings.Secure.ANDROID_ID, env("ANDROID_ID", "standin0android0id"));
        KioskActivity kiosk = KioskActivityTest.launch();
        Robolectric.buildService(PlayerService.class, shadowOf(kiosk.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);

        WebView player = KioskActivityTest.webView(kiosk);
        DisplayMetrics display = kiosk.getResources().getDisplayMetrics();
        KioskActivityTest.layOut(player, display.widthPixels, display.heightPixels);
        NativeBridge page = (NativeBridge) shadowOf(player).getJavascriptInterface("__nativeProvisioning");
        page.setIdentity(new String(Files.readAllBytes(Paths.get(env("IDENTITY_FILE", "stubs/identity.json"))), "UTF-8"));
        page.reportHealthy();
        String identity = page.getIdentity();
        System.out.println("page: device " + page.getHardwareId()
                + (identity != null && !identity.isEmpty() ? " — provisioned" : " — not provisioned"));

        long seconds = Long.parseLong(env("START_SECONDS", "120"));
        for (long ms = 0; ms < seconds * 1000; ms += 100) {
            if (ms % 30_000 == 0) page.heartbeat();
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("START_SECONDS over: stopping");
    }

    private static String env(String name, String fallback) {
        String v = System.getenv(name);
        return v != null && !v.isEmpty() ? v : fallback;
    }
}
