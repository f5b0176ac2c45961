package eu.lanvira.smilplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {

    private final List<byte[]> frames = new CopyOnWriteArrayList<>();
    private ServerSocket sicp;

    @Before public void forgetTheProbe() throws Exception {
        java.lang.reflect.Field f = PhilipsControl.class.getDeclaredField("available");
        f.setAccessible(true);
        f.setInt(null, -1);
    }

    @After public void tearDown() throws Exception { if (sicp != null) sicp.close(); }

    /** A tiny SICP service: records each frame and answers as a display does: a get echoes its
     *  command before the data, a set gets 00 06 (ACK), set-input here 00 15 (not acknowledged). */
    private void startSicp() throws Exception {
        sicp = new ServerSocket(5000, 10, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (!sicp.isClosed()) try (Socket s = sicp.accept()) {
                InputStream in = s.getInputStream();
                byte[] f = new byte[in.read()];
                f[0] = (byte) f.length;
                in.read(f, 1, f.length - 1);
                frames.add(f);
                int cmd = f[3] & 0xFF;
                boolean set = cmd == 0x18 || cmd == 0x32 || cmd == 0x44 || cmd == 0xAC;
                byte[] data = cmd == 0xAC ? new byte[]{0x15} : cmd == 0x2F ? new byte[]{-50, 30, 41} : cmd == 0x19 ? new byte[]{0x02}
                        : cmd == 0x15 ? "\u0001SN 42 ".getBytes() : cmd == 0xA2 ? "panel-x".getBytes() : new byte[]{0x06};
                byte[] reply = new byte[data.length + 5];
                reply[0] = (byte) reply.length; reply[1] = 0x01; reply[3] = (byte) (set ? 0 : cmd);
                System.arraycopy(data, 0, reply, 4, data.length);
                for (int i = 0; i < reply.length - 1; i++) reply[reply.length - 1] ^= reply[i];
                s.getOutputStream().write(reply);
            } catch (Exception closed) { /* next */ }
        }).start();
    }

    @Test public void theDisplayIsDrivenOverSicpAndReadForDeepTelemetry() throws Exception {
        startSicp();
        assertTrue(PhilipsControl.isAvailable());
        assertArrayEquals(new byte[]{5, 1, 0, 0x19, 0x1D}, frames.get(0));

        assertTrue(PhilipsControl.setBacklight(150));
        assertArrayEquals(new byte[]{6, 1, 0, 0x32, 100, 6 ^ 1 ^ 0x32 ^ 100}, frames.get(1));
        assertTrue(PhilipsControl.setVolume(-5));
        assertArrayEquals(new byte[]{7, 1, 0, 0x44, 0, 0, 7 ^ 1 ^ 0x44}, frames.get(2));
        assertFalse(PhilipsControl.setInput(0x10D)); // not acknowledged
        assertEquals(0x0D, frames.get(3)[4]);

        JSONObject deep = new TelemetryCollector(App.get()).collect(true, new JSONObject().put("bundleVersion", "1.2.3"));
        assertEquals(41, deep.getInt("panelTemperatureC"));
        assertEquals("SN 42", deep.getString("panelSerial"));
        assertEquals("panel-x", deep.getString("panelPlatform"));
        assertEquals("1.2.3", deep.getString("bundleVersion"));
        assertFalse(new TelemetryCollector(App.get()).collect(false, null).has("panelTemperatureC"));
    }

    @Test public void withoutTheServiceTheCallerFallsBack() {
        assertFalse(PhilipsControl.isAvailable());
        assertFalse(PhilipsControl.setPower(false));
    }

    @Test public void rootCommandsGoThroughSu() {
        assertTrue(RootHelper.run("reboot"));
        assertEquals("su (stand-in): pm clear eu.lanvira.smilplayer\n", RootHelper.capture("pm clear eu.lanvira.smilplayer"));
    }
}
