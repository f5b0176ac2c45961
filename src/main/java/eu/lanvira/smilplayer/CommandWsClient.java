package eu.lanvira.smilplayer;

import org.json.JSONObject;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The command WebSocket to central. Text frames {"type":"command","id","command","args"} go to
 * the listener; a socket that fails or is closed by the server is reopened after 1 s, doubling up
 * to 60 s, until close() is called. Listener calls come on OkHttp's socket thread.
 */
public class CommandWsClient {

    public interface Listener {
        void onOpen();
        void onCommand(String id, String command, JSONObject args);
    }

    private static final long RETRY_MIN_MS = 1000, RETRY_MAX_MS = 60_000;

    private final OkHttpClient http;
    private final String url, token;
    private final Listener listener;
    private final ScheduledExecutorService retry = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ws-retry"); t.setDaemon(true); return t;
    });
    private volatile WebSocket socket;
    private volatile boolean open, closed;
    private long retryMs = RETRY_MIN_MS;

    public CommandWsClient(OkHttpClient http, String url, String token, Listener listener) {
        this.http = http;
        this.url = url;
        this.token = token;
        this.listener = listener;
    }

    public void connect() {
        if (closed) return;
        Request req = new Request.Builder().url(url).header("Authorization", "Bearer " + token).build();
        socket = http.newWebSocket(req, new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) {
                open = true;
                retryMs = RETRY_MIN_MS;
                Logr.i("command socket open");
                listener.onOpen();
            }
            @Override public void onMessage(WebSocket ws, String text) {
                try {
                    JSONObject m = new JSONObject(text);
                    if ("command".equals(m.optString("type")))
                        listener.onCommand(m.optString("id"), m.optString("command"), m.optJSONObject("args"));
                } catch (Exception e) { Logr.w("ws message: " + e.getMessage()); }
            }
            @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); }
            @Override public void onClosed(WebSocket ws, int code, String reason) { lost("closed " + code); }
            @Override public void onFailure(WebSocket ws, Throwable t, Response response) { lost(String.valueOf(t.getMessage())); }
        });
    }

    /** True only when the socket is open and took the text. */
    public boolean send(String text) {
        WebSocket ws = socket;
        return open && ws != null && ws.send(text);
    }

    /** Closes for good: no reconnect after this. */
    public void close() {
        closed = true;
        open = false;
        retry.shutdownNow();
        WebSocket ws = socket;
        if (ws != null) ws.close(1000, null);
    }

    private synchronized void lost(String why) {
        open = false;
        if (closed) return;
        long delay = retryMs;
        retryMs = Math.min(retryMs * 2, RETRY_MAX_MS);
        Logr.w("command socket lost (" + why + ") → reconnect in " + delay + " ms");
        try { retry.schedule(this::connect, delay, TimeUnit.MILLISECONDS); } catch (Exception ignore) {}
    }
}
