/*
 * Reads the status a PackageInstaller commit broadcasts and branches on it: success is logged,
 * STATUS_PENDING_USER_ACTION starts the confirm activity taken from EXTRA_INTENT, and any other
 * status is logged as a failure with its message.
 */
package eu.lanvira.smilplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Receives the result of a {@link PackageInstaller} session commit: logs success,
 * launches the system confirm UI on STATUS_PENDING_USER_ACTION, and logs any failure.
 */
public class InstallResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // When the status extra is missing, it defaults to STATUS_FAILURE, so such an intent falls
        // into the default branch and is logged as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                Logr.i("apk update installed successfully");
                break;
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    // A receiver context has no activity task of its own, so NEW_TASK is needed
                    // for startActivity to open the confirm UI.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try { context.startActivity(confirm); }
                    catch (Exception e) { Logr.w("apk confirm UI failed: " + e.getMessage()); }
                }
                break;
            }
            default:
                Logr.w("apk install failed status=" + status + " msg="
                        + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                break;
        }
    }
}
