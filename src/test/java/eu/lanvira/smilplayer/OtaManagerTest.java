/*
 * Tests OtaManager's slot-based web-bundle updates and its APK update path against Central, plus
 * the outcomes InstallResultReceiver handles. Slot state is kept in files/web/state.json as
 * active, previous and pending, and each slot is a directory under files/web/slots/<version> with
 * a .ota-ready marker. KioskActivityTest.launch() plays the role of a boot. Only the tests that
 * make network calls call central.start(), while tearDown always shuts the server down.
 */
package eu.lanvira.smilplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtaManagerTest {

    private final Context ctx = App.get();
    private final Central central = new Central();

    @After public void tearDown() throws Exception { central.server.shutdown(); }

    /**
     * Lowercase hex SHA-256, two digits per byte from %02x, giving the 64-character form the
     * update metadata carries.
     */
    private static String sha256(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
        return s.toString();
    }

    @Test public void aPendingSlotIsRolledBackAtBootAndCommitKeepsIt() throws Exception {
        KioskActivityTest.launch(); // first boot seeds 0.0.0
        File slot = new File(ctx.getFilesDir(), "web/slots/1.0.0");
        // Builds a complete 1.0.0 slot: an index.html plus the .ota-ready marker.
        Identity.write(new File(slot, "index.html"), "<html>1.0.0</html>");
        Identity.write(new File(slot, ".ota-ready"), "1");
        File state = new File(ctx.getFilesDir(), "web/state.json");
        // 1.0.0 is active but still pending (since time 1), which is the state after switching to
        // a staged bundle and before commit.
        String pending = "{\"active\":\"1.0.0\",\"previous\":\"0.0.0\",\"pending\":{\"version\":\"1.0.0\",\"since\":1}}";
        Identity.write(state, pending);

        KioskActivityTest.launch(); // a boot while 1.0.0 was never committed
        OtaManager ota = new OtaManager(ctx);
        // That boot must roll back: active returns to previous, 0.0.0, and the pending entry is
        // dropped.
        assertEquals("0.0.0", ota.currentVersion());
        assertFalse(ota.isPending());

        // Rollback rewrote state.json, so the pending state is written again; commit must then
        // keep 1.0.0 active, clear pending and serve from the 1.0.0 slot.
        Identity.write(state, pending);
        ota.commit();
        assertEquals("1.0.0", ota.currentVersion());
        assertFalse(ota.isPending());
        assertEquals(slot, ota.serveDir());
    }

    /**
     * Both refusals must leave the device on 0.0.0 with nothing pending and no 2.0.0 slot
     * directory left behind.
     */
    @Test public void stageRefusesAnUnsignedBundleAndAChecksumMismatch() throws Exception {
        central.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html>2.0.0</html>".getBytes());
        }
        // %s takes the checksum: first the zip's real digest, then 64 zeros.
        String meta = "{\"update\":true,\"version\":\"2.0.0\",\"url\":\"/files/b.zip\",\"sha256\":\"%s\"}";
        central.answers.put("/files/b.zip", new MockResponse().setBody(new Buffer().write(bytes.toByteArray())));
        OtaManager ota = new OtaManager(ctx);
        ota.seed("0.0.0");

        central.answers.put("/device/update", new MockResponse().setBody(String.format(meta, sha256(bytes.toByteArray()))));
        // With a matching checksum, the zip is still refused because it carries no signature or
        // identity.
        assertEquals("bundle signature/identity invalid — refusing update", ota.stage(new OkHttpClient(), central.url(), "tok").error);
        central.answers.put("/device/update", new MockResponse().setBody(String.format(meta, "0".repeat(64))));
        // A wrong digest is reported as a checksum mismatch, not a signature failure, so the
        // checksum is checked before the signature.
        assertEquals("bundle checksum mismatch", ota.stage(new OkHttpClient(), central.url(), "tok").error);

        // The bundle download must carry the device token as a Bearer header.
        assertEquals("Bearer tok", central.next("/files/b.zip").getHeader("Authorization"));
        assertEquals("0.0.0", ota.currentVersion());
        assertFalse(ota.isPending());
        assertFalse(new File(ctx.getFilesDir(), "web/slots/2.0.0").exists());
    }

    /**
     * 1.10.0 beats 1.9.3, so parts compare as numbers, not text; b beats a in a non-numeric part;
     * any version beats null; 1.2 is not newer than 1.2.0; and the empty string is not newer than
     * 1.0.0.
     */
    @Test public void onlyAStrictlyNewerVersionIsNewer() {
        assertTrue(OtaManager.isNewerVersion("1.10.0", "1.9.3"));
        assertTrue(OtaManager.isNewerVersion("0.0.1", null));
        assertTrue(OtaManager.isNewerVersion("1.0.b", "1.0.a"));
        assertFalse(OtaManager.isNewerVersion("1.2", "1.2.0"));
        assertFalse(OtaManager.isNewerVersion("1.1.9", "1.2.0"));
        assertFalse(OtaManager.isNewerVersion("", "1.0.0"));
    }

    /**
     * An offered versionCode 12 against an installed 12 is refused from the metadata alone, before
     * any download; 13 is downloaded, but the three bytes "apk" are not a signed APK, so it is
     * refused and logged.
     */
    @Test public void apkUpdateRefusesANotHigherVersionCodeBeforeDownloadingAndAnUnsignedApk() throws Exception {
        central.start();
        String meta = "{\"update\":true,\"kind\":\"apk\",\"versionCode\":%d,\"url\":\"/files/app.apk\",\"sha256\":\"%s\"}";
        central.answers.put("/files/app.apk", new MockResponse().setBody("apk"));
        OtaManager ota = new OtaManager(ctx);

        central.answers.put("/device/apk-update", new MockResponse().setBody(String.format(meta, 12, sha256("apk".getBytes()))));
        assertFalse(ota.apkUpdate(new OkHttpClient(), central.url(), "tok", 12));
        // The metadata request carries the installed versionCode as a query parameter.
        assertEquals("/device/apk-update?versionCode=12", central.next("/device/").getPath());
        // Once the metadata request has been taken, nothing else was requested, so the APK was not
        // fetched.
        assertTrue(central.requests.isEmpty());

        central.answers.put("/device/apk-update", new MockResponse().setBody(String.format(meta, 13, sha256("apk".getBytes()))));
        assertFalse(ota.apkUpdate(new OkHttpClient(), central.url(), "tok", 12));
        // Takes the APK download, proving it happened before the signature refusal.
        central.next("/files/app.apk");
        assertTrue(Logr.tail(1).get(0).endsWith("apk signature/identity invalid — refusing"));
    }

    /**
     * Success is logged, a pending user action starts the installer's confirmation intent, and any
     * other result is logged with its status and message.
     */
    @Test public void installResultsAreLoggedOrConfirmedByTheUser() {
        InstallResultReceiver receiver = new InstallResultReceiver();
        receiver.onReceive(ctx, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertTrue(Logr.tail(1).get(0).endsWith("apk update installed successfully"));

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        receiver.onReceive(ctx, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(App.get()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // NEW_TASK is required because the confirmation is started from a non-activity context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With no EXTRA_STATUS the status reads as 1, PackageInstaller.STATUS_FAILURE, so it is
        // logged as a failed install.
        receiver.onReceive(ctx, new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_VERSION_DOWNGRADE"));
        assertTrue(Logr.tail(1).get(0).endsWith("apk install failed status=1 msg=INSTALL_FAILED_VERSION_DOWNGRADE"));
    }
}
