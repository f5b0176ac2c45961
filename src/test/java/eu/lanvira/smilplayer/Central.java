package eu.lanvira.smilplayer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

/** Central for the tests: records HTTP requests and socket messages, answers "{}" or a set answer. */
class Central extends Dispatcher {
    final MockWebServer server = new MockWebServer();
    final BlockingQueue<RecordedRequest> requests = new LinkedBlockingQueue<>();
    final BlockingQueue<JSONObject> socketMessages = new LinkedBlockingQueue<>();
    /** Answers by path prefix; /ws is upgraded unless an answer is set for it. */
    final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    volatile WebSocket socket;

    Central start() throws Exception {
        server.setDispatcher(this);
        server.start();
        App.get().config.edit().putString("centralUrl", url()).commit();
        return this;
    }

    String url() { return server.url("/").toString(); }

    @Override public MockResponse dispatch(RecordedRequest r) {
        for (Map.Entry<String, MockResponse> a : answers.entrySet())
            if (r.getPath().startsWith(a.getKey())) { requests.add(r); return a.getValue(); }
        if (r.getPath().equals("/ws")) return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response response) { socket = ws; }
            @Override public void onMessage(WebSocket ws, String text) {
                try { socketMessages.add(new JSONObject(text)); } catch (Exception e) { throw new AssertionError(e); }
            }
            @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); }
        });
        requests.add(r);
        return new MockResponse().setBody("{}");
    }

    /** The next request to a path starting with prefix, running the main looper meanwhile. */
    RecordedRequest next(String prefix) throws Exception {
        return await(requests, r -> r.getPath().startsWith(prefix), prefix);
    }

    /** The next socket message of a type. */
    JSONObject nextMessage(String type) throws Exception {
        return await(socketMessages, m -> type.equals(m.optString("type")), type);
    }

    void send(String command, String args) throws Exception {
        for (int i = 0; socket == null && i < 500; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        socket.send("{\"type\":\"command\",\"id\":\"1\",\"command\":\"" + command + "\",\"args\":" + args + "}");
    }

    private static <T> T await(BlockingQueue<T> q, java.util.function.Predicate<T> match, String what) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (T t : q) if (match.test(t)) { q.remove(t); return t; }
            Thread.sleep(20);
        }
        fail("nothing arrived: " + what);
        return null;
    }
}
