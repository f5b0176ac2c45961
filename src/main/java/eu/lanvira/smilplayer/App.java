package eu.lanvira.smilplayer;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import io.sentry.Sentry;

/**
 * The application: the "config" preferences (centralUrl, telemetryIntervalMs, sentryDsn), Sentry,
 * and the crash path — an uncaught exception is recorded by Logr.fatal (posted by PlayerService on
 * the next start) and a relaunch is scheduled before the process dies.
 */
public class App extends Application {

    private static App INSTANCE;
    public static App get() { return INSTANCE; }

    public SharedPreferences config;

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
        config = getSharedPreferences("config", MODE_PRIVATE);
        Logr.init(this);
        Identity.init(this);
        // Sentry stays off unless a DSN is configured; captureException is then a no-op.
        final String dsn = config.getString("sentryDsn", null);
        if (dsn != null) Sentry.init(o -> o.setDsn(dsn));
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            Logr.fatal("uncaught", e);
            scheduleRelaunch();
            if (previous != null) previous.uncaughtException(t, e);
        });
    }

    /** The central server's base URL; there is no built-in host, so null until configured. */
    public String centralUrl() { return config.getString("centralUrl", null); }

    /** Start KioskActivity again in 3 s, also when this process is gone by then. */
    public void scheduleRelaunch() {
        try {
            Intent i = new Intent(this, KioskActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pi = PendingIntent.getActivity(this, 2001, i, PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (am != null) am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000, pi);
        } catch (Exception e) { Logr.w("schedule relaunch: " + e.getMessage()); }
    }

    /** Tags Sentry events with this device's hardware id and duid. */
    public void setSentryContext() {
        final String hw = Identity.getHardwareId(), duid = Identity.getDuid();
        Sentry.configureScope(s -> {
            if (hw != null) s.setTag("hardwareId", hw);
            if (duid != null) s.setTag("duid", duid);
        });
    }
}
