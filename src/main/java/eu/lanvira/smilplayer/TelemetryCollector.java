package eu.lanvira.smilplayer;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * One telemetry sample: device, OS, uptime, memory and storage, plus the caller's extra keys.
 * Deep samples add the panel's temperature, serial and platform when the Philips SICP API is there.
 */
public class TelemetryCollector {

    private final Context ctx;

    public TelemetryCollector(Context ctx) { this.ctx = ctx; }

    public JSONObject collect(boolean deep, JSONObject extra) throws Exception {
        JSONObject o = new JSONObject();
        o.put("model", Build.MODEL);
        o.put("manufacturer", Build.MANUFACTURER);
        o.put("androidVersion", Build.VERSION.RELEASE);
        o.put("sdk", Build.VERSION.SDK_INT);
        o.put("uptimeMs", SystemClock.elapsedRealtime());
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            o.put("memFree", mi.availMem);
            o.put("memTotal", mi.totalMem);
        }
        StatFs fs = new StatFs(ctx.getFilesDir().getAbsolutePath());
        o.put("storageFree", fs.getAvailableBytes());
        o.put("storageTotal", fs.getTotalBytes());
        if (deep && PhilipsControl.isAvailable()) {
            o.put("panelTemperatureC", PhilipsControl.temperatureC());
            o.put("panelSerial", PhilipsControl.serial());
            o.put("panelPlatform", PhilipsControl.platform());
        }
        if (extra != null) for (Iterator<String> it = extra.keys(); it.hasNext(); ) {
            String k = it.next();
            o.put(k, extra.get(k));
        }
        return o;
    }
}
