/*
 * Runs as a sticky foreground service that keeps a kiosk player alive and reports on it to a
 * central server. onCreate sets up the HTTP client and the OTA and telemetry helpers, and opens
 * the command WebSocket when a device token exists. It then starts self-rescheduling loops on a
 * main-looper Handler for telemetry, play-log flushing, the content watchdog and OTA polling.
 * Server commands arrive through the WebSocket listener and handleCommand routes them to the
 * current KioskActivity, to Identity settings or to root and panel helpers. Reports try the
 * WebSocket first and fall back to fire-and-forget authenticated HTTP POSTs, and a staged bundle
 * update arms a 60 s health gate that commits on a healthy report or when its timer expires.
 */
package eu.lanvira.smilplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PlayerService — foreground service that owns the playback lifecycle, glued to the
 * KioskActivity. It owns: the command WebSocket, telemetry/health/error/play reporting,
 * command dispatch to the kiosk activity, OTA updates (bundle + APK) with a 60 s health gate,
 * the activity watchdog, and the content watchdog (reason "content-watchdog"). It drives the
 * playback inside KioskActivity via {@link KioskActivity#current()}.
 */
public class PlayerService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy, so callers get null while no service instance is
     * alive.
     */
    private static PlayerService INSTANCE;
    public static PlayerService instance() { return INSTANCE; }

    // Last-received screen heartbeat (monotonic ms). Read by the content watchdog.
    private static volatile long lastBeat = 0;
    /**
     * Called from outside this class; the field is volatile so the main-thread watchdog sees
     * writes made on any thread.
     */
    public static void noteHeartbeat() { lastBeat = SystemClock.elapsedRealtime(); }

    /**
     * Bound to the main looper, so every periodic loop and the health-gate timer run on the main
     * thread; the loops start new threads for network work.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OkHttpClient http;
    private OtaManager ota;
    private TelemetryCollector telem;
    private CommandWsClient wsClient;
    /**
     * Token the current wsClient was opened with; connectWs compares against it to avoid reopening
     * for an unchanged token.
     */
    private String wsToken;

    // OTA health gate state.
    private boolean healthGateActive;
    /**
     * Version staged by the last update, reported when the gate commits.
     */
    private String healthGateVersion;
    /**
     * Kept so commitHealth can cancel the pending 60 s timer when an early healthy report arrives.
     */
    private Runnable healthGateCommit;

    /**
     * Replayed on every WebSocket open so the server learns the current state after a reconnect;
     * onCreate replaces this initial value with "started" right away.
     */
    private String lastLifecycle = "booting";

    // Batched play-log reports → POST /device/play, flushed every 30 s.
    private final java.util.List<JSONObject> playBuffer =
            java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
        startInForeground();
        // callTimeout caps each whole call at 70 s, even when connect and read each stay within
        // their own limits.
        http = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .callTimeout(70, TimeUnit.SECONDS)
                .build();
        ota = new OtaManager(this);
        telem = new TelemetryCollector(this);
        lastBeat = SystemClock.elapsedRealtime(); // grace window before the content watchdog can fire
        App.get().setSentryContext();
        emitLifecycle("started", null);
        reportPriorFatal();
        // Without a device token nothing connects here; onIdentitySet performs the same connect
        // and delayed update check once identity is saved.
        if (Identity.getDeviceToken() != null) {
            connectWs();
            // The first bundle check runs 8 s after start, because startOtaPoll's own loop only
            // begins after 30 minutes.
            handler.postDelayed(this::checkForUpdate, 8000);
        }
        // These loops start unconditionally; the ones that talk to the server check for a token
        // themselves on each tick.
        startTelemetryLoop();
        startContentWatchdog();
        startOtaPoll();
        startPlayReportLoop();
        scheduleWatchdogAlarm(); // AlarmManager backstop
    }

    /** Backstop watchdog: a repeating alarm that fires WatchdogReceiver every 2 minutes. Window-based
     *  (setInexactRepeating) so it coalesces → near-zero idle wake cost. */
    private void scheduleWatchdogAlarm() {
        try {
            // Request code 2002 with FLAG_UPDATE_CURRENT yields an equal PendingIntent on every
            // onCreate, and AlarmManager replaces an alarm set with an equal PendingIntent, so
            // restarts do not stack alarms. FLAG_IMMUTABLE exists only from API 23, hence the
            // version check.
            android.app.PendingIntent pi = android.app.PendingIntent.getBroadcast(
                    this, 2002, new Intent(this, WatchdogReceiver.class),
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? android.app.PendingIntent.FLAG_IMMUTABLE : 0));
            android.app.AlarmManager am = (android.app.AlarmManager) getSystemService(ALARM_SERVICE);
            // ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device; the first
            // fire is due 120,000 ms after scheduling.
            if (am != null) am.setInexactRepeating(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 2 * 60_000L, 2 * 60_000L, pi);
        } catch (Exception e) { Logr.w("watchdog alarm: " + e.getMessage()); }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent itself
     * is ignored.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }
    /**
     * Binding is not supported; other components reach the service through instance().
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        if (wsClient != null) wsClient.close();
        // The periodic loops and the health-gate timer end with this instance.
        handler.removeCallbacksAndMessages(null);
        // Clears the static only if it still points to this object, so a newer instance created
        // before this destroy is not erased.
        if (INSTANCE == this) INSTANCE = null;
        super.onDestroy();
    }

    // ---- foreground notification --------------------------------------------------

    private void startInForeground() {
        String chId = "player";
        // Notification channels exist only from API 26; IMPORTANCE_MIN keeps the required
        // foreground notification as unobtrusive as the platform allows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel(chId, "SMIL Player", NotificationManager.IMPORTANCE_MIN);
            ch.setShowBadge(false);
            if (nm != null) nm.createNotificationChannel(ch);
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, chId) : new Notification.Builder(this);
        Notification n = b.setContentTitle("SMIL Player")
                .setContentText("Running")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build();
        startForeground(1, n);
    }

    // ---- identity / WebSocket -----------------------------------------------------

    /** Called once identity is saved. */
    public void onIdentitySet() {
        App.get().setSentryContext();
        connectWs();
        handler.postDelayed(this::checkForUpdate, 8000);
    }

    public void onIdentityCleared() {
        // Dropping both the client and its token lets a later connectWs build a fresh client for
        // the new token.
        if (wsClient != null) { wsClient.close(); wsClient = null; }
        wsToken = null;
    }

    private void connectWs() {
        String token = Identity.getDeviceToken();
        String url = wsUrl();
        // No token or an unparseable central URL means no socket; onIdentitySet tries again later.
        if (token == null || url == null) return;
        // An existing client for the same token is kept, so repeated identity callbacks do not
        // open duplicate sockets; a changed token closes the old client first.
        if (wsClient != null && token.equals(wsToken)) return;
        if (wsClient != null) wsClient.close();
        wsToken = token;
        wsClient = new CommandWsClient(http, url, token, new CommandWsClient.Listener() {
            @Override public void onOpen() {
                // On every open or reopen the server gets the latest lifecycle state, or
                // "maintenance-on" while maintenance is set, followed by a non-snapshot telemetry
                // report.
                emitLifecycle(Identity.isMaintenance() ? "maintenance-on" : lastLifecycle, null);
                sendTelemetry(Identity.deepTelemetry(), false);
            }
            @Override public void onCommand(String id, String command, JSONObject args) {
                // The command id is not used; only the name and args drive dispatch.
                handleCommand(command, args);
            }
        });
        wsClient.connect();
    }

    /** The WS endpoint is /ws on the host of centralUrl. Convert https→wss, http→ws. */
    private String wsUrl() {
        try {
            Uri u = Uri.parse(App.get().centralUrl());
            // Any scheme other than https, including a missing one, maps to ws.
            String scheme = "https".equals(u.getScheme()) ? "wss" : "ws";
            // Uri.getPort returns -1 without an explicit port, so a port is appended only when
            // given; an https URL on port 8443 becomes wss on host:8443 with its path replaced by
            // /ws.
            String host = u.getHost() + (u.getPort() > 0 ? (":" + u.getPort()) : "");
            return scheme + "://" + host + "/ws";
        } catch (Exception e) { return null; }
    }

    // ---- reporting ----------------------------------------------------------------

    public void emitLifecycle(String state, JSONObject detail) {
        // Stored before sending so that even a failed send leaves the state to replay on the next
        // socket open.
        lastLifecycle = state;
        try {
            JSONObject m = new JSONObject();
            m.put("type", "lifecycle");
            m.put("state", state);
            m.put("version", bundleVersion());
            if (detail != null) m.put("detail", detail);
            // A false send result, or no client at all, sends the same fields to the HTTP endpoint
            // without the "type" key.
            boolean sent = wsClient != null && wsClient.send(m.toString());
            if (!sent) { // HTTP fallback
                JSONObject body = new JSONObject();
                body.put("state", state); body.put("version", bundleVersion());
                if (detail != null) body.put("detail", detail);
                postJson("/device/lifecycle", body);
            }
            Logr.i("lifecycle " + state);
        } catch (Exception e) { Logr.w("emitLifecycle: " + e.getMessage()); }
    }

    private void sendTelemetry(boolean deep, boolean snapshot) {
        try {
            JSONObject extra = new JSONObject();
            // These fields go to the collector together with the deep flag; the returned object is
            // sent unchanged on both the socket and the HTTP path.
            extra.put("appVersion", "1.0.11");
            extra.put("appVersionCode", 12);
            extra.put("bundleVersion", bundleVersion());
            extra.put("displayIndex", Identity.displayIndex());
            JSONObject data = telem.collect(deep, extra);
            JSONObject msg = new JSONObject();
            // Snapshots are tagged "snapshot" on the socket and flagged snapshot=true in the HTTP
            // body, which separates them from periodic reports.
            msg.put("type", snapshot ? "snapshot" : "telemetry");
            msg.put("data", data);
            boolean sent = wsClient != null && wsClient.send(msg.toString());
            if (!sent) {
                JSONObject body = new JSONObject();
                body.put("snapshot", snapshot);
                body.put("data", data);
                postJson("/device/telemetry", body);
            }
        } catch (Exception e) { Logr.w("sendTelemetry: " + e.getMessage()); }
    }

    private String bundleVersion() {
        String v = ota.currentVersion();
        // Falls back to "0.0.0" when OtaManager has no current version, so lifecycle and telemetry
        // never carry a null version.
        return v != null ? v : "0.0.0";
    }

    /** Buffer one play-log line, sent batched every 30 s. */
    public void reportPlay(String json) {
        try {
            // Input that does not parse as a JSON object is logged and dropped.
            JSONObject e = new JSONObject(json);
            synchronized (playBuffer) {
                playBuffer.add(e);
                while (playBuffer.size() > 200) playBuffer.remove(0); // cap if long offline
            }
        } catch (Exception ex) { Logr.w("reportPlay parse: " + ex.getMessage()); }
    }

    private void startPlayReportLoop() {
        // The first flush happens 30 s after start; each run reschedules itself until onDestroy
        // removes all callbacks.
        handler.postDelayed(new Runnable() { @Override public void run() {
            flushPlayBuffer(); handler.postDelayed(this, 30_000);
        } }, 30_000);
    }

    private void flushPlayBuffer() {
        // Without a token the buffer is kept, so events gathered before enrolment go out once a
        // token exists.
        if (Identity.getDeviceToken() == null) return;
        final JSONArray batch = new JSONArray();
        // Copying and clearing under one lock means entries added concurrently wait and land after
        // the clear; the post runs outside the lock on its own thread, and a failed post does not
        // put the events back.
        synchronized (playBuffer) {
            if (playBuffer.isEmpty()) return;
            for (JSONObject e : playBuffer) batch.put(e);
            playBuffer.clear();
        }
        new Thread(() -> {
            try { postJson("/device/play", new JSONObject().put("events", batch)); }
            catch (Exception e) { Logr.w("flushPlayBuffer: " + e.getMessage()); }
        }).start();
    }

    private void startTelemetryLoop() {
        // The configured interval is floored at one minute: a value of 30,000 becomes 60,000, and
        // a missing key gives 300,000 (5 minutes). It is read once, at start.
        int interval = Math.max(60_000, App.get().config.getInt("telemetryIntervalMs", 300_000));
        handler.postDelayed(new Runnable() { @Override public void run() {
            // Each tick collects and sends on a fresh thread so the main looper is not blocked;
            // deep mode follows the persisted Identity setting.
            if (Identity.getDeviceToken() != null) new Thread(() -> sendTelemetry(Identity.deepTelemetry(), false)).start();
            handler.postDelayed(this, interval);
        } }, interval);
    }

    /** Every 30 s: relaunch the kiosk activity if it is gone, otherwise reload the player when no
     *  content heartbeat arrived for 2 minutes (skipped in maintenance and while the health gate is armed). */
    private void startContentWatchdog() {
        handler.postDelayed(new Runnable() { @Override public void run() {
            // Maintenance mode suppresses the relaunch, so the activity can stay closed.
            if (KioskActivity.current() == null && !Identity.isMaintenance()) {
                // Activity dead (only the foreground service survived) — cold-relaunch the kiosk.
                try { Intent i = new Intent(PlayerService.this, KioskActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); }
                catch (Exception e) { Logr.w("watchdog relaunch activity: " + e.getMessage()); }
            } else if (!Identity.isMaintenance() && !healthGateActive && Identity.getDeviceToken() != null
                    && lastBeat > 0 && SystemClock.elapsedRealtime() - lastBeat > 120_000) {
                // Fires only when more than 120,000 ms passed since the last beat; with 30 s
                // ticks, a beat at time T triggers the reload on the first tick after T + 120 s,
                // between 120 and 150 s later.
                Logr.e("no content heartbeat → reloading player");
                emitLifecycle("error", detail("reason", "content-watchdog"));
                // Resetting the beat gives the reloaded player a fresh 2-minute window, so the
                // next tick does not reload again.
                lastBeat = SystemClock.elapsedRealtime();
                KioskActivity a = KioskActivity.current();
                if (a != null) a.reloadPlayer();
            }
            handler.postDelayed(this, 30_000);
        } }, 30_000);
    }

    // ---- OTA ----------------------------------------------------------------------

    private void startOtaPoll() {
        handler.postDelayed(new Runnable() { @Override public void run() {
            // Bundle checks repeat every 1,800,000 ms (30 minutes), the first one 30 minutes after
            // start.
            checkForUpdate();
            handler.postDelayed(this, 1_800_000);
        } }, 1_800_000);
        handler.postDelayed(new Runnable() { @Override public void run() {
            // The APK check first runs after 60 s, then every 6 × 3600 × 1000 = 21,600,000 ms (6
            // hours).
            checkApkUpdate();
            handler.postDelayed(this, 6 * 3600 * 1000L);
        } }, 60_000);
    }

    /** Checks for a newer APK in the background. */
    private void checkApkUpdate() {
        final String token = Identity.getDeviceToken();
        if (token == null) return;
        new Thread(() -> ota.apkUpdate(http, App.get().centralUrl(), token, 12))
            .start();
    }

    /** Commits the health gate and reports "playing" (unless in maintenance). */
    public void onReportHealthy() {
        // commitHealth returns at once when no gate is armed, so this also works as a plain
        // "playing" report.
        commitHealth();
        if (!Identity.isMaintenance()) emitLifecycle("playing", null);
    }

    private void checkForUpdate() {
        final String token = Identity.getDeviceToken();
        // No bundle is staged while a gate is armed, so the version awaiting confirmation cannot
        // be replaced before it commits.
        if (token == null || healthGateActive) return;
        new Thread(() -> {
            OtaManager.Result r = ota.stage(http, App.get().centralUrl(), token);
            if (r.updated) {
                emitLifecycle("updating", null);
                // Staging happens on the worker thread; the reload and gate arming are posted to
                // the main looper, the same thread that later runs the gate timer.
                handler.post(() -> {
                    KioskActivity a = KioskActivity.current();
                    // In maintenance the new bundle is staged but not loaded; the gate still arms
                    // and commits after 60 s.
                    if (a != null && !Identity.isMaintenance()) a.reloadPlayer();
                    armHealthGate(r.version);
                });
            }
        }).start();
    }

    private void armHealthGate(final String version) {
        healthGateActive = true;
        healthGateVersion = version;
        healthGateCommit = () -> commitHealth();
        // If no healthy report arrives first, this timer commits the version after 60,000 ms.
        handler.postDelayed(healthGateCommit, 60_000L);
        Logr.i("ota health gate armed for " + version);
    }

    private void commitHealth() {
        // The guard lets a commit run at most once per armed gate, whether the timer or
        // onReportHealthy triggers it.
        if (!healthGateActive) return;
        // Cancelling the timer stops it from firing after an early commit.
        if (healthGateCommit != null) handler.removeCallbacks(healthGateCommit);
        healthGateActive = false;
        ota.commit();
        reportHealth(healthGateVersion, true, false);
        emitLifecycle("installed", detail("version", healthGateVersion));
    }

    private void reportHealth(String version, boolean ok, boolean rolledBack) {
        try {
            JSONObject b = new JSONObject();
            b.put("version", version); b.put("ok", ok); b.put("rolledBack", rolledBack);
            // Errors while building the body are swallowed, and postJson reports no failures
            // either.
            postJson("/device/health", b);
        } catch (Exception e) { /* best-effort */ }
    }

    // ---- commands -----------------------------------------------------------------

    private void handleCommand(String command, JSONObject args) {
        // An empty object in place of null args lets every opt call below fall back to its
        // default, for example 100 for set-backlight.
        if (args == null) args = new JSONObject();
        // The activity is looked up once; when it is null, the view-related commands do nothing
        // while settings are still stored.
        KioskActivity a = KioskActivity.current();
        try {
            switch (command) {
                case "applet-refresh": case "applet-reload": case "applet-enable":
                    if (a != null) a.reloadPlayer();
                    break;
                case "applet-disable":
                    if (a != null) a.blank();
                    break;
                case "app-restart": case "backup-reboot":
                    emitLifecycle("restarting", null);
                    // "restarting" is emitted before restartApp so the message is handed off
                    // before the process is killed.
                    restartApp();
                    break;
                case "system-reboot":
                    // Without root the reboot fails and is only logged.
                    if (!RootHelper.run("reboot")) Logr.w("system-reboot needs root/device-owner");
                    break;
                case "display-off":
                    // Prefer the Philips SICP power control; fall back to the power keycode via root
                    // otherwise. Both run on a background thread.
                    new Thread(() -> {
                        // Keycodes 223 and 224 are Android's KEYCODE_SLEEP and KEYCODE_WAKEUP,
                        // sent through a root shell only when the SICP power call is unavailable
                        // or returns false.
                        if (PhilipsControl.isAvailable() && PhilipsControl.setPower(false)) Logr.i("display off via Philips SICP");
                        else RootHelper.run("input keyevent 223");
                    }).start();
                    break;
                case "display-on":
                    new Thread(() -> {
                        if (PhilipsControl.isAvailable() && PhilipsControl.setPower(true)) Logr.i("display on via Philips SICP");
                        else RootHelper.run("input keyevent 224");
                    }).start();
                    break;
                case "set-backlight": {
                    // Missing values default to 100 for backlight, 50 for volume and 0 for the
                    // input code, and are passed on as given.
                    int v = args.optInt("value", 100);
                    new Thread(() -> PhilipsControl.setBacklight(v)).start();
                    break;
                }
                case "set-volume": {
                    int v = args.optInt("value", 50);
                    new Thread(() -> PhilipsControl.setVolume(v)).start();
                    break;
                }
                case "set-input": {
                    int code = args.optInt("code", 0);
                    new Thread(() -> PhilipsControl.setInput(code)).start();
                    break;
                }
                case "fs-wipeout":
                    wipe();
                    break;
                case "maintenance-on":
                    // The maintenance flag is persisted before blanking, so the content watchdog,
                    // which checks it, stops relaunching or reloading.
                    Identity.setMaintenance(true);
                    if (a != null) a.blank();
                    emitLifecycle("maintenance-on", null);
                    break;
                case "maintenance-off":
                    Identity.setMaintenance(false);
                    if (a != null) a.reloadPlayer();
                    emitLifecycle("maintenance-off", null);
                    break;
                case "set-display":
                    // The index is stored as an int but sent in the lifecycle detail as a string,
                    // because detail only takes string values.
                    Identity.putRuntime("displayIndex", args.optInt("index", 0));
                    emitLifecycle("display-changed", detail("displayIndex", String.valueOf(args.optInt("index", 0))));
                    break;
                case "set-orientation":
                    String orient = args.optString("value", "portrait");
                    Identity.putRuntime("orientation", orient);
                    // The new orientation is stored first so reapplyOrientation picks it up.
                    KioskActivity.reapplyOrientation();
                    emitLifecycle("display-changed", detail("orientation", orient));
                    break;
                case "set-deep-telemetry":
                    Identity.putRuntime("deepTelemetry", args.optBoolean("enabled", false));
                    // Persists the deep setting and sends an immediate snapshot with it instead of
                    // waiting for the next telemetry tick.
                    sendTelemetry(args.optBoolean("enabled", false), true);
                    break;
                case "debug-overlay":
                    // Defaults to on when "enabled" is missing, unlike set-deep-telemetry, which
                    // defaults to off.
                    boolean on = args.optBoolean("enabled", true);
                    Identity.putRuntime("debugOverlay", on);
                    KioskActivity.setDebugOverlayStatic(on);
                    break;
                case "snapshot":
                    sendTelemetry(false, true);
                    break;
                case "deep-snapshot":
                    sendTelemetry(true, true);
                    break;
                case "diagnostics":
                    runDiagnostics();
                    break;
                case "screenshot":
                    takeScreenshot();
                    break;
                case "logs-upload":
                    uploadLogs();
                    break;
                case "autostart-enable": case "autostart-disable":
                    // Both autostart commands only log.
                    Logr.i("autostart is inherent on Android (BootReceiver) — " + command);
                    break;
                case "app-update":
                    // A server-triggered check is still skipped while a health gate is armed or no
                    // token is set.
                    checkForUpdate();
                    break;
                case "apk-update":
                    checkApkUpdate();
                    break;
                default:
                    Logr.w("unknown command: " + command);
            }
        } catch (Exception e) {
            // Any exception from a command is logged and sent to Sentry instead of propagating to
            // the socket listener.
            Logr.e("command " + command + " failed: " + e.getMessage());
            io.sentry.Sentry.captureException(e);
        }
    }

    private void runDiagnostics() {
        new Thread(() -> {
            String smil = null;
            // The playlist URL needs both the tenant base URL and the DUID; trailing slashes on
            // the base are stripped, and smil stays null when either is missing.
            String base = Identity.getTenantBaseUrl(), duid = Identity.getDuid();
            if (base != null && duid != null)
                smil = base.replaceAll("/+$", "") + "/playlists/devices/" + duid + "/smil";
            // Diagnostics is told whether a socket client exists, not whether it is connected.
            JSONObject data = Diagnostics.run(http, App.get().centralUrl(), smil, wsClient != null);
            try {
                JSONObject msg = new JSONObject().put("type", "diagnostics-result").put("data", data);
                boolean sent = wsClient != null && wsClient.send(msg.toString());
                // The HTTP fallback carries the same data as the socket message but without the
                // type key.
                if (!sent) postJson("/device/diagnostics", new JSONObject().put("data", data));
            } catch (Exception e) { /* best-effort */ }
        }).start();
    }

    private void takeScreenshot() {
        new Thread(() -> {
            KioskActivity a = KioskActivity.current();
            // With no current activity there is no screenshot and no report.
            if (a == null) return;
            byte[] png = a.captureScreenshotPng();
            // Empty captures and PNGs larger than 8 × 1024 × 1024 = 8,388,608 bytes are dropped
            // without notice.
            if (png != null && png.length > 0 && png.length <= 8 * 1024 * 1024) {
                postRaw("/device/screenshot", "image/png", png);
                Logr.i("screenshot uploaded " + png.length + " bytes");
            }
        }).start();
    }

    private void uploadLogs() {
        try {
            JSONArray arr = new JSONArray();
            // Sends at most the last 500 log lines as a JSON array; the body is built on the
            // calling thread, while postJson enqueues the request asynchronously.
            for (String l : Logr.tail(500)) arr.put(l);
            postJson("/device/logs", new JSONObject().put("lines", arr));
        } catch (Exception e) { /* best-effort */ }
    }

    private void restartApp() {
        // The relaunch is scheduled before the kill, and the kill is posted 600 ms later on the
        // main looper rather than run inline, so the current handler returns first.
        App.get().scheduleRelaunch();
        handler.postDelayed(() -> {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }, 600);
    }

    private void wipe() {
        // Identity is cleared first, so the token is gone even on devices where pm clear cannot
        // run. pm clear ends this process, so the relaunch is scheduled before it.
        Identity.clearIdentity();
        App.get().scheduleRelaunch();
        if (RootHelper.available()) RootHelper.run("pm clear " + getPackageName());
        restartApp();
    }

    private void reportPriorFatal() {
        // Without a token the record stays on disk for a later start that can post it.
        if (Identity.getDeviceToken() == null) return;
        // consumeFatal's record is split on newlines into one array entry per line and flagged
        // fatal=true.
        String f = Logr.consumeFatal();
        if (f == null) return;
        try {
            JSONArray arr = new JSONArray();
            for (String l : f.split("\n")) arr.put(l);
            postJson("/device/logs", new JSONObject().put("fatal", true).put("lines", arr));
        } catch (Exception e) { /* best-effort */ }
    }

    // ---- HTTP helpers -------------------------------------------------------------

    private static final okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json");

    private void postJson(String pathSuffix, JSONObject body) {
        String token = Identity.getDeviceToken(), base = App.get().centralUrl();
        // Reports are dropped silently when there is no token or central URL.
        if (token == null || base == null) return;
        Request req = new Request.Builder()
                .url(base.replaceAll("/+$", "") + pathSuffix)
                .header("Authorization", "Bearer " + token)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        // enqueue runs the call on OkHttp's dispatcher threads, so main-thread callers are not
        // blocked; the response is closed to release the connection, and failures are ignored.
        http.newCall(req).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(okhttp3.Call call, IOException e) { /* best-effort */ }
            @Override public void onResponse(okhttp3.Call call, okhttp3.Response response) { response.close(); }
        });
    }

    /** POST a raw byte body (e.g. a PNG screenshot) to an authenticated endpoint. */
    private void postRaw(String pathSuffix, String contentType, byte[] data) {
        // Follows the same token, URL and async rules as postJson, with the bytes sent under the
        // supplied content type.
        String token = Identity.getDeviceToken(), base = App.get().centralUrl();
        if (token == null || base == null) return;
        Request req = new Request.Builder()
                .url(base.replaceAll("/+$", "") + pathSuffix)
                .header("Authorization", "Bearer " + token)
                .post(RequestBody.create(data, okhttp3.MediaType.parse(contentType)))
                .build();
        http.newCall(req).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(okhttp3.Call call, IOException e) { /* best-effort */ }
            @Override public void onResponse(okhttp3.Call call, okhttp3.Response response) { response.close(); }
        });
    }

    private JSONObject detail(String k, String v) {
        // Returns null on a JSON error, and emitLifecycle then omits the detail key.
        try { return new JSONObject().put(k, v); } catch (Exception e) { return null; }
    }
}
