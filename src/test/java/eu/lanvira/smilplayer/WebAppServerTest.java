/*
 * Runs WebAppServer on a loopback port with root files/slot supplied through a lambda. It checks
 * the content type, percent-decoding and query stripping, 404 for missing files and for paths that
 * climb out of the root, and the generated /config.json.
 */
package eu.lanvira.smilplayer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebAppServerTest {

    private final File root = new File(App.get().getFilesDir(), "slot");
    private final WebAppServer server = new WebAppServer(() -> root, "http://central.test/");

    @After public void tearDown() { server.stop(); }

    private static HttpURLConnection get(int port, String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    @Test public void servesTheSlotAndConfigAndNothingOutsideIt() throws Exception {
        Identity.write(new File(root, "a b.js"), "js");
        // secret.txt sits one level above the slot, so reaching it takes a .. segment.
        Identity.write(new File(root.getParentFile(), "secret.txt"), "secret");
        int port = server.start();

        HttpURLConnection js = get(port, "/a%20b.js?v=2");
        assertEquals("application/javascript; charset=utf-8", js.getContentType());
        assertEquals("js", WebAppServer.slurpStream(js.getInputStream()));
        assertEquals(404, get(port, "/missing.html").getResponseCode());
        // %2e%2e decodes to .., so the escape must be caught after decoding as well as in the
        // literal form below.
        assertEquals(404, get(port, "/%2e%2e/secret.txt").getResponseCode());
        assertEquals(404, get(port, "/../secret.txt").getResponseCode());
        // The centralUrl given to the constructor comes back with each slash escaped as \/.
        assertEquals("{\"centralUrl\":\"http:\\/\\/central.test\\/\"}",
                WebAppServer.slurpStream(get(port, "/config.json").getInputStream()));
    }
}
