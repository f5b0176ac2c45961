package eu.lanvira.smilplayer;

import android.os.SystemClock;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * On-demand connectivity check for the "diagnostics" command: a GET of central and of the
 * device's SMIL URL, each with its HTTP status and time, or the error.
 */
public final class Diagnostics {
    private Diagnostics() {}

    public static JSONObject run(OkHttpClient http, String centralUrl, String smilUrl, boolean wsClient) {
        JSONObject o = new JSONObject();
        try {
            o.put("central", probe(http, centralUrl));
            o.put("smil", probe(http, smilUrl));
            o.put("wsClient", wsClient);
        } catch (Exception e) { Logr.w("diagnostics: " + e.getMessage()); }
        return o;
    }

    private static JSONObject probe(OkHttpClient http, String url) throws Exception {
        JSONObject r = new JSONObject();
        if (url == null) return r.put("configured", false);
        r.put("url", url);
        long t0 = SystemClock.elapsedRealtime();
        try (Response resp = http.newCall(new Request.Builder().url(url).build()).execute()) {
            r.put("status", resp.code());
        } catch (Exception e) {
            r.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return r.put("ms", SystemClock.elapsedRealtime() - t0);
    }
}
