package eu.lanvira.smilplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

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
 * the config's centralUrl (CENTRAL_URL), launches KioskActivity as the launcher does, creates the
 * PlayerService it started and runs the main looper in step with real time for START_SECONDS.
 * Robolectric's WebView runs no script, so this also does the bundled page's part through
 * __nativeProvisioning: setIdentity(IDENTITY_FILE), reportHealthy() once, heartbeat() every 30 s.
 * Run by stubs/start (mvn -Pstart test).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        App.get().config.edit().putString("centralUrl", env("CENTRAL_URL", "http://127.0.0.1:8765")).commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class, launcher).setup().get();
        Robolectric.buildService(PlayerService.class, shadowOf(kiosk.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);

        FrameLayout root = (FrameLayout) ((FrameLayout) kiosk.findViewById(android.R.id.content)).getChildAt(0);
        NativeBridge page = (NativeBridge) shadowOf((WebView) root.getChildAt(0)).getJavascriptInterface("__nativeProvisioning");
        page.setIdentity(new String(Files.readAllBytes(Paths.get(env("IDENTITY_FILE", "stubs/identity.json"))), "UTF-8"));
        page.reportHealthy();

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
