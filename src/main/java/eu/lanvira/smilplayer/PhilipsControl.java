package eu.lanvira.smilplayer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Display control via the local Philips SICP TCP API, so SMIL owns on/off,
 * brightness, volume and input as player config.
 *
 *   • port 5000, framing [Len][Dest 01][Src 00][CMD][Data...][BCC] (BCC = XOR), reply same.
 *   • power = 0x18 [0x02 on / 0x01 off]; brightness = 0x32 [v]; volume = 0x44 [v,v].
 *
 * Feature-detected at runtime; absent → caller uses generic fallbacks.
 */
public final class PhilipsControl {

	/**
	 * Loopback: the control service runs on the display itself.
	 */
	private static final String HOST = "127" + "." + "0" + "."
		+ "0" + "." + "1";
	private static final int PORT = 5000;
	/**
	 * Timeouts in ms keep a missing service from stalling callers; connect waits at most 0.8 s,
	 * each read 1.2 s.
	 */
	private static final int CONNECT_MS = 800, IO_MS = 1200;

	private static final int CMD_SET_POWER = 0x18;
	private static final int CMD_SET_BACKLIGHT = 0x32;
	private static final int CMD_SET_VOLUME = 0x44;
	private static final int CMD_SET_INPUT = 0xAC;
	private static final int CMD_GET_POWER = 0x19;
	private static final int CMD_GET_SERIAL = 0x15;
	private static final int CMD_GET_TEMP = 0x2F;
	private static final int CMD_GET_PLATFORM = 0xA2;

	/**
	 * Volatile so the double-checked cache below is visible across threads. Once set it is never
	 * re-probed, even if absent.
	 */
	private static volatile int available = -1; // -1 unknown, 0 absent, 1 present

	/** true if the local control API is reachable; cached. false → use generic fallbacks. */
	public static boolean isAvailable() {
		if (available != -1) return available == 1;
		synchronized (PhilipsControl.class) {
			if (available != -1) return available == 1;
			// Any non-empty reply to a power query counts as presence.
			byte[] r = exchange(frame(CMD_GET_POWER));
			available = (r != null && r.length > 0) ? 1 : 0;
			Logr.i("Philips SICP " + (available == 1 ? "available on " + HOST + ":" + PORT : "not present (using fallbacks)"));
			return available == 1;
		}
	}

	/** Power on (0x02) or off (0x01). */
	public static boolean setPower(boolean on) {
		return ack(exchange(frame(CMD_SET_POWER, on ? 0x02 : 0x01)));
	}


	/** Brightness 0..100 (SICP 0x32). */
	public static boolean setBacklight(int percent) {
		// Out-of-range input is clamped: 150 → 100, -5 → 0.
		return ack(exchange(frame(CMD_SET_BACKLIGHT, clamp(percent))));
	}

	/** Volume 0..100 → 0x44 [v,v]. */
	public static boolean setVolume(int percent) {
		int v = clamp(percent);
		return ack(exchange(frame(CMD_SET_VOLUME, v, v)));
	}

	/** Switch input: SICP 0xAC [srcCode, 0x00, 0x00, 0x00]. */
	public static boolean setInput(int sicpInputCode) {
		// Only the low byte of the code is sent.
		return ack(exchange(frame(CMD_SET_INPUT, sicpInputCode & 0xFF, 0x00, 0x00, 0x00)));
	}

	/** Panel temperature in °C (sensor max) or null if unreadable. */
	public static Integer temperatureC() {
		byte[] r = payload(exchange(frame(CMD_GET_TEMP)));
		if (r == null || r.length == 0) return null;
		int max = Integer.MIN_VALUE;
		// The readings follow the echoed command byte at r[0]. Bytes are signed and filtered to
		// (-40, 150); the highest valid reading wins.
		for (int i = 1; i < r.length; i++) { int t = r[i]; if (t > -40 && t < 150 && t > max) max = t; }
		return max != Integer.MIN_VALUE ? max : null;
	}

	public static String serial() { return ascii(payload(exchange(frame(CMD_GET_SERIAL)))); }

	/** SoC / platform string (SICP 0xA2) — model discovery. */
	public static String platform() { return ascii(payload(exchange(frame(CMD_GET_PLATFORM)))); }

	// ---- plumbing ----

	private static byte[] frame(int... cmdData) {
		// Length counts every byte including itself and BCC. Example: frame(0x19) = [05 01 00 19
		// 1D], with 1D = 05^01^00^19.
		int n = cmdData.length + 4;
		byte[] f = new byte[n];
		f[0] = (byte) n; f[1] = 0x01; f[2] = 0x00;
		for (int i = 0; i < cmdData.length; i++) f[3 + i] = (byte) cmdData[i];
		byte c = 0;
		for (int i = 0; i < n - 1; i++) c ^= f[i];
		f[n - 1] = c;
		return f;
	}

	/** Send a framed command, return the reply frame or null on no-service/timeout. */
	private static byte[] exchange(byte[] f) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(HOST, PORT), CONNECT_MS);
			s.setSoTimeout(IO_MS);
			OutputStream os = s.getOutputStream();
			os.write(f); os.flush();
			InputStream is = s.getInputStream();
			// The first byte is the total reply length, so the rest is read until exactly that
			// many bytes arrive.
			int len = is.read();
			if (len <= 0 || len > 255) return null;
			byte[] buf = new byte[len]; buf[0] = (byte) len;
			int got = 1;
			while (got < len) { int r = is.read(buf, got, len - got); if (r < 0) break; got += r; }
			// A short or truncated reply returns null, never a partial frame.
			return got == len ? buf : null;
		} catch (Throwable e) { return null; }
	}

	/** SET acks carry 0x06 (ACK) in the reply payload; a not-acknowledged (0x15) or
	 *  not-available (0x18) reply is a failure. */
	private static boolean ack(byte[] r) {
		byte[] p = payload(r); if (p == null) return false;
		for (byte b : p) if (b == 0x06) return true;
		return false;
	}
	private static byte[] payload(byte[] r) {
		if (r == null || r.length < 5) return null;
		// Drops the three header bytes and the trailing BCC; the payload starts at the CMD
		// position.
		byte[] p = new byte[r.length - 4];
		System.arraycopy(r, 3, p, 0, p.length);
		return p;
	}
	private static String ascii(byte[] b) {
		if (b == null || b.length == 0) return null;
		StringBuilder sb = new StringBuilder();
		// Non-printable bytes are dropped; an all-blank result becomes null.
		for (byte x : b) { int c = x & 0xFF; if (c >= 0x20 && c < 0x7F) sb.append((char) c); }
		String s = sb.toString().trim();
		return s.isEmpty() ? null : s;
	}

	private static int clamp(int v) { return v < 0 ? 0 : (v > 100 ? 100 : v); }

	private PhilipsControl() {}
}
