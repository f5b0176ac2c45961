package eu.lanvira.smilplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * The AlarmManager backstop PlayerService schedules every 2 minutes: outside maintenance,
 * restarts the kiosk activity and the service when either is gone.
 */
public class WatchdogReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Identity.isMaintenance()) return;
        if (KioskActivity.current() == null) {
            Logr.w("watchdog: kiosk activity gone → relaunching");
            context.startActivity(new Intent(context, KioskActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        if (PlayerService.instance() == null) {
            Logr.w("watchdog: player service gone → restarting");
            Intent svc = new Intent(context, PlayerService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(svc); else context.startService(svc);
        }
    }
}
