/*
 * Exposes methods to the page's JavaScript, which WebView invokes on its own background thread
 * rather than the UI thread, and forwards each one to Identity, PlayerService or SyncCoordinator.
 * Calls that need PlayerService look up its live instance every time and do nothing when the
 * service is not running, so a report or identity change made then never reaches the service.
 */
package eu.lanvira.smilplayer;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * window.__nativeProvisioning — the JS↔native seam: identity provisioning,
 * lifecycle/health reports, heartbeats, play reports and sync-group config.
 */
public class NativeBridge {

    @JavascriptInterface
    public String getIdentity() { return Identity.getIdentityJson(); }

    @JavascriptInterface
    public void setIdentity(String json) {
        // Side effects run only when Identity accepts the JSON; a rejected payload changes
        // nothing, and the page gets no error back.
        if (Identity.setIdentityJson(json)) {
            App.get().setSentryContext();
            PlayerService svc = PlayerService.instance();
            if (svc != null) svc.onIdentitySet();
        }
    }

    @JavascriptInterface
    public void clearIdentity() {
        // Unlike setIdentity, the clear always happens; only the service notification depends on
        // the service being alive.
        Identity.clearIdentity();
        PlayerService svc = PlayerService.instance();
        if (svc != null) svc.onIdentityCleared();
    }

    @JavascriptInterface
    public String getHardwareId() { return Identity.getHardwareId(); }

    /** Device reports it is healthy. See PlayerService.onReportHealthy. */
    @JavascriptInterface
    public void reportHealthy() {
        PlayerService svc = PlayerService.instance();
        if (svc != null) svc.onReportHealthy();
    }

    @JavascriptInterface
    public void reportState(String state) {
        PlayerService svc = PlayerService.instance();
        if (svc != null && state != null) svc.emitLifecycle(state, null);
    }

    @JavascriptInterface
    public void heartbeat() { PlayerService.noteHeartbeat(); }

    /** Forwards a play report to PlayerService. */
    @JavascriptInterface
    public void reportPlay(String json) {
        PlayerService svc = PlayerService.instance();
        if (svc != null && json != null) svc.reportPlay(json);
    }

    /** Sync-group config (group, deviceId, roster). */
    @JavascriptInterface
    public void configureSync(String json) {
        // Malformed JSON throws inside the try and is only logged; a missing group or deviceId
        // becomes an empty string, and a missing roster is passed as null.
        try {
            JSONObject j = new JSONObject(json);
            SyncCoordinator.get().configure(j.optString("group", ""),
                    j.optString("deviceId", ""), j.optJSONArray("roster"));
        } catch (Exception e) { Logr.w("configureSync: " + e.getMessage()); }
    }

    /** Current sync master URL, or "" if unknown. */
    @JavascriptInterface
    public String getSyncMaster() {
        String m = SyncCoordinator.get().masterUrl();
        return m != null ? m : "";
    }
}
