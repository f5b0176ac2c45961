package eu.lanvira.smilplayer;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Device identity and runtime settings, both persisted as JSON under files/:
 *   • identity.json — what the player page provisions (deviceToken, duid, tenantBaseUrl, ...);
 *   • runtime.json  — settings central sets by command (displayIndex, orientation,
 *     deepTelemetry, debugOverlay, maintenance), so they survive a restart.
 * Also the small file helpers OtaManager uses for its state.
 */
public final class Identity {
    private Identity() {}

    /**
     * Null until init(); reads then answer null or the defaults, and writes are dropped.
     */
    private static File identityFile, runtimeFile;
    private static Context app;

    public static void init(Context ctx) {
        app = ctx.getApplicationContext();
        identityFile = new File(ctx.getFilesDir(), "identity.json");
        runtimeFile = new File(ctx.getFilesDir(), "runtime.json");
    }

    /** Whole file as UTF-8, or null if missing/unreadable. */
    public static String read(File f) {
        try { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }
        catch (Exception e) { return null; }
    }

    public static void write(File f, String s) {
        try {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { Logr.w("write " + f.getName() + ": " + e.getMessage()); }
    }

    // ---- identity ----

    public static synchronized String getIdentityJson() { return read(identityFile); }

    /** Stores the JSON only if it parses and carries a non-empty deviceToken. */
    public static synchronized boolean setIdentityJson(String json) {
        try {
            if (new JSONObject(json).optString("deviceToken", "").isEmpty()) return false;
            write(identityFile, json);
            return true;
        } catch (Exception e) { return false; }
    }

    public static synchronized void clearIdentity() { if (identityFile != null) identityFile.delete(); }

    public static String getDeviceToken() { return field("deviceToken"); }
    public static String getDuid() { return field("duid"); }
    public static String getTenantBaseUrl() { return field("tenantBaseUrl"); }

    private static String field(String key) {
        try {
            JSONObject o = new JSONObject(getIdentityJson());
            return o.isNull(key) ? null : o.getString(key);
        } catch (Exception e) { return null; }
    }

    public static String getHardwareId() {
        return app == null ? null : Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // ---- runtime settings ----

    private static synchronized JSONObject runtime() {
        try { return new JSONObject(read(runtimeFile)); } catch (Exception e) { return new JSONObject(); }
    }

    public static synchronized void putRuntime(String key, Object value) {
        if (runtimeFile == null) return;
        try { write(runtimeFile, runtime().put(key, value).toString()); }
        catch (Exception e) { Logr.w("putRuntime " + key + ": " + e.getMessage()); }
    }

    public static int displayIndex() { return runtime().optInt("displayIndex", 0); }
    public static String orientation() { JSONObject o = runtime(); return o.isNull("orientation") ? null : o.optString("orientation"); }
    public static boolean deepTelemetry() { return runtime().optBoolean("deepTelemetry", false); }
    public static boolean debugOverlay() { return runtime().optBoolean("debugOverlay", false); }
    public static boolean isMaintenance() { return runtime().optBoolean("maintenance", false); }
    public static void setMaintenance(boolean on) { putRuntime("maintenance", on); }
}
