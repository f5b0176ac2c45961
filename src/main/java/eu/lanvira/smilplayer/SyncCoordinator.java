package eu.lanvira.smilplayer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sync-group membership set by the player page: the roster of {deviceId, url} entries of the
 * group. The entry with the lowest deviceId is the master the others follow.
 */
public final class SyncCoordinator {
    private static final SyncCoordinator INSTANCE = new SyncCoordinator();
    public static SyncCoordinator get() { return INSTANCE; }
    private SyncCoordinator() {}

    private JSONArray roster;

    public synchronized void configure(String group, String deviceId, JSONArray roster) {
        this.roster = roster;
        Logr.i("sync group '" + group + "' as '" + deviceId + "', " + (roster != null ? roster.length() : 0) + " members");
    }

    /** The master's url, or null when not configured or the roster is empty. */
    public synchronized String masterUrl() {
        if (roster == null) return null;
        String masterId = null, url = null;
        for (int i = 0; i < roster.length(); i++) {
            JSONObject e = roster.optJSONObject(i);
            String id = e != null ? e.optString("deviceId", null) : null;
            if (id != null && (masterId == null || id.compareTo(masterId) < 0)) { masterId = id; url = e.optString("url", null); }
        }
        return url;
    }
}
