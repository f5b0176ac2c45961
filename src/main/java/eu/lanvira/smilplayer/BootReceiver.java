package eu.lanvira.smilplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Autostart: brings the kiosk up when the device finishes booting. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        Logr.i("boot completed → starting kiosk");
        context.startActivity(new Intent(context, KioskActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
