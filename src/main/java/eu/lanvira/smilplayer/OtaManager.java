package eu.lanvira.smilplayer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Live OTA update of the WebView player UI, plus app-APK self-update.
 *
 * TWO-SLOT ROLLBACK: a new bundle is staged into a versioned dir
 * (web/slots/<version>/), and the state points at it only after it downloads and
 * verifies. The new version stays pending until committed; rollback() returns to the
 * previous slot.
 */
public class OtaManager {

	/**
	 * Marker file name; a slot counts as complete only while this file exists inside it (see
	 * slotReady).
	 */
	private static final String READY = ".ota-ready";

	// Only one OTA op (stage or apk update) at a time.
	private static final java.util.concurrent.atomic.AtomicBoolean BUSY = new java.util.concurrent.atomic.AtomicBoolean(false);

	/**
	 * base is files/web; slots holds one subdirectory per version; state is the single pointer
	 * file that decides which slot is served.
	 */
	private final File base, slots, state;
	private final Context ctx;

	public OtaManager(Context ctx) {
		this.ctx = ctx;
		base = new File(ctx.getFilesDir(), "web");
		slots = new File(base, "slots");
		state = new File(base, "state.json");
	}

	// ---- state: state.json = {active, previous, pending:{version,since}|null} ----

	/**
	 * Sanitize the directory name: the version string is server-controlled, and deleteRec
	 * relies on it staying confined to `slots/`. Strip everything but [A-Za-z0-9._-] so
	 * "../../../app" can't escape.
	 */
	private File slotDir(String v) { return new File(slots, v.replaceAll("[^a-zA-Z0-9._-]", "_")); }

	/**
	 * A slot is only trustworthy once it carries the .ota-ready marker, which is written
	 * after the copy/unzip finishes — so an install killed mid-unzip is never served.
	 * The marker proves completion, not verification; verification happens in {@link #stage}.
	 */
	private boolean slotReady(String v) { return v != null && new File(slotDir(v), READY).exists(); }

	/**
	 * The marker's content is the write time in millis; only its existence is ever checked.
	 */
	private void markReady(String v) { Identity.write(new File(slotDir(v), READY), String.valueOf(System.currentTimeMillis())); }

	/**
	 * A missing or unparsable state.json yields an empty object, which reads as no active, no
	 * previous and not pending.
	 */
	private org.json.JSONObject readState() {
		String s = Identity.read(state);
		try { return s != null ? new org.json.JSONObject(s) : new org.json.JSONObject(); }
		catch (Exception e) { return new org.json.JSONObject(); }
	}

	/**
	 * A null argument is stored as JSON null, not omitted, so active()/previous() read it back as
	 * null.
	 */
	private void writeState(String active, String previous, org.json.JSONObject pending) {
		try {
			base.mkdirs();
			org.json.JSONObject o = new org.json.JSONObject();
			o.put("active", active == null ? org.json.JSONObject.NULL : active);
			o.put("previous", previous == null ? org.json.JSONObject.NULL : previous);
			o.put("pending", pending == null ? org.json.JSONObject.NULL : pending);
			// write-to-temp + fsync + rename so a power cut between writes can't
			// leave state.json empty/half-written.
			File tmp = new File(base, "state.json.tmp");
			try (FileOutputStream fos = new FileOutputStream(tmp)) {
				fos.write(o.toString(2).getBytes("UTF-8"));
				fos.getFD().sync();
			}
			// The rename replaces state.json in one step, so a reader sees either the old or the
			// new state, never a half-written file.
			tmp.renameTo(state);
		} catch (Exception e) { Logr.w("ota writeState: " + e.getMessage()); }
	}

	/**
	 * A JSON null or any non-string value counts as absent.
	 */
	private String active() { Object v = readState().opt("active"); return v instanceof String ? (String) v : null; }
	private String previous() { Object v = readState().opt("previous"); return v instanceof String ? (String) v : null; }
	/**
	 * True while a staged version awaits commit() or rollback(); the pending object is {version,
	 * since} with since in epoch millis.
	 */
	public boolean isPending() { Object p = readState().opt("pending"); return p != null && p != org.json.JSONObject.NULL; }
	public String currentVersion() { return active(); }

	/**
	 * Only one of updated, upToDate or error is set by the factories; version stays null on error.
	 */
	public static class Result {
		public boolean updated, upToDate; public String version, previousVersion, error;

		static Result updated(String v, String prev) {
			Result r = new Result();
			r.updated = true;
			r.version = v;
			r.previousVersion = prev;
			return r;
		}

		static Result upToDate(String v) {
			Result r = new Result();
			r.upToDate = true;
			r.version = v;
			return r;
		}

		static Result error(String e) {
			Result r = new Result();
			r.error = e;
			return r;
		}
	}

	// ---- slot resolution ----

	/** Directory to serve, or null if no valid slot. */
	public File serveDir() {
		// The active slot is served only if its marker exists, so a slot interrupted mid-copy
		// yields null rather than a partial tree.
		String a = active();
		return a != null && slotReady(a) ? slotDir(a) : null;
	}

	/** First boot: seed a slot from the APK's bundled player assets so the player works offline
	 *  immediately, with no pending state. */
	public void seed(String appVersion) {
		// An existing ready slot wins, so seeding never overwrites a bundle staged by OTA.
		String a = active(); if (a != null && slotReady(a)) return;
		File dir = slotDir(appVersion);
		// Clears leftovers from an earlier interrupted seed of the same version before copying.
		deleteRec(dir);
		// Order matters: copy, then marker, then state. A crash before markReady leaves no pointer
		// to an incomplete slot.
		try { copyAssetDir("player", dir); markReady(appVersion); writeState(appVersion, null, null); Logr.i("ota seeded version " + appVersion); }
		catch (Exception e) { Logr.e("ota seed failed: " + e.getMessage()); }
	}

	/** Roll back to the previous slot. */
	public String rollback() {
		// Rollback clears previous, so a second rollback keeps the same slot instead of going
		// further back.
		String prev = previous(); String cur = active();
		if (prev != null && slotReady(prev)) { writeState(prev, null, null); return prev; }
		// no previous — keep current as-is, clear pending
		if (cur != null && slotReady(cur)) { writeState(cur, null, null); return cur; }
		// Neither slot is ready: state is emptied and serveDir() returns null.
		writeState(null, null, null); return null;
	}

	/** Mark the active slot good: clears the pending state. */
	public void commit() { writeState(active(), previous(), null); }

	// ---- staging ----

	public Result stage(okhttp3.OkHttpClient http, String centralUrl, String token) {
		// When another OTA op holds the flag, this reports up-to-date rather than an error, so
		// callers don't treat a skipped run as a failure.
		if (!BUSY.compareAndSet(false, true)) { Logr.w("ota stage skipped — another OTA op in flight"); return Result.upToDate(active() != null ? active() : ""); }
		try {
			String cur = active() == null ? "" : active();
			okhttp3.Request r = new okhttp3.Request.Builder()
				.url(centralUrl.replaceAll("/+$", "") + "/device/update?version=" + android.net.Uri.encode(cur))
				.header("Authorization", "Bearer " + token).build();
			org.json.JSONObject meta;
			try (okhttp3.Response resp = http.newCall(r).execute()) {
				// A failed check or an empty body is reported as up-to-date, not as an error.
				if (!resp.isSuccessful() || resp.body() == null) return Result.upToDate(cur);
				meta = new org.json.JSONObject(resp.body().string());
			}
			if (!meta.optBoolean("update", false)) return Result.upToDate(cur);
			String version = meta.optString("version");
			String expected = meta.optString("sha256", "");
			// A hex SHA-256 is 64 characters; a bundle without one is refused before any download.
			if (expected.length() != 64) throw new Exception("release has no valid sha256");

			// The download URL is the central origin plus the path from meta, so meta cannot
			// redirect the download to another host.
			String origin = originOf(centralUrl);
			File zip = new File(base, "download.zip.tmp");
			base.mkdirs();
			String got = downloadTo(http, origin + meta.optString("url"), token, zip);
			// The checksum is compared first; the signature then binds that same digest to the
			// signed metadata.
			if (!got.equalsIgnoreCase(expected)) { zip.delete(); throw new Exception("bundle checksum mismatch"); }
			if (!verifySignature(meta, got, "bundle")) { zip.delete(); throw new Exception("bundle signature/identity invalid — refusing update"); }

			// Only stage a STRICTLY newer bundle than what's active, so an older
			// validly-signed release can't be replayed as a downgrade.
			if (!isNewerVersion(version, cur.isEmpty() ? null : cur)) {
				// The downloaded zip is removed on every refusal path, so download.zip.tmp does
				// not linger.
				zip.delete();
				Logr.w("refusing bundle downgrade/replay to " + version);
				return Result.upToDate(cur);
			}

			// The version is sanitised by slotDir. Clearing an existing dir of the same name keeps
			// stale files from an older attempt out of the new slot.
			File dir = slotDir(version); deleteRec(dir); dir.mkdirs();
			unzip(zip, dir); zip.delete();
			// The marker is written only after unzip returns; an exception in unzip leaves the
			// slot unmarked and the state unchanged.
			markReady(version);                      // slot is now complete (only after unzip finishes)

			org.json.JSONObject pending = new org.json.JSONObject();
			pending.put("version", version); pending.put("since", System.currentTimeMillis());
			// Active switches to the new version immediately, and the old one becomes previous.
			// Pending marks it unconfirmed until commit() or rollback().
			writeState(version, cur.isEmpty() ? null : cur, pending);
			Logr.i("ota staged " + version);
			return Result.updated(version, cur);
		} catch (Exception e) { Logr.w("ota stage failed: " + e.getMessage()); return Result.error(e.getMessage()); }
		finally { BUSY.set(false); }
	}

	// ---- APK update ----

	/**
	 * Install the downloaded app APK. Preference order:
	 *  1. su "pm install -r": unattended, works on non-device-owner sideloads too.
	 *  2. Android < 5: legacy ACTION_INSTALL_PACKAGE intent.
	 *  3. PackageInstaller session: silent if device-owner, else user-confirm dialog.
	 * Returns true if an install was successfully launched.
	 */
	public boolean installApk(File apk) {
		if (RootHelper.available()) {
			// The package manager reads the file under a different uid, so the private file is
			// made world-readable first.
			try { apk.setReadable(true, false); } catch (Exception ignore) {}
			boolean ok = RootHelper.run("pm install -r " + apk.getAbsolutePath());
			Logr.i("apk root install ok=" + ok);
			if (ok) return true;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
			PackageInstaller.Session session = null;
			try {
				PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
				// The session id doubles as the PendingIntent request code, giving each install
				// its own PendingIntent.
				int sid = pi.createSession(p);
				session = pi.openSession(sid);
				try (OutputStream out = session.openWrite("base.apk", 0, apk.length()); FileInputStream in = new FileInputStream(apk)) {
					byte[] buf = new byte[65536]; int n;
					while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
					// fsync flushes the written bytes to the session before close and commit.
					session.fsync(out);
				}
				// mutable PendingIntent so the session can attach result extras.
				Intent cb = new Intent(ctx, InstallResultReceiver.class);
				// API 31+ requires an explicit mutability flag; mutable lets the installer add its
				// status extras.
				int piFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : 0;
				PendingIntent pend = PendingIntent.getBroadcast(ctx, sid, cb, piFlags);
				// commit is asynchronous. The outcome arrives at InstallResultReceiver, so true
				// only means the session was submitted.
				session.commit(pend.getIntentSender());
				session.close();
				Logr.i("apk install session committed (silent if device-owner)");
				return true;
			} catch (Exception e) {
				Logr.w("PackageInstaller failed: " + e.getMessage());
				// Abandoning releases a session left half-written by the exception.
				if (session != null) try { session.abandon(); } catch (Exception ignore) {}
				return false;
			}
		}

		// Android < 5: no PackageInstaller. Use the legacy ACTION_INSTALL_PACKAGE intent.
		try {
			File installFrom = apk;
			// World-readable copy for legacy FileProvider-less intent
			if (ctx.getExternalCacheDir() != null) installFrom = new File(ctx.getExternalCacheDir(), "update.apk");
			if (!installFrom.equals(apk)) {
				try (FileInputStream in = new FileInputStream(apk); FileOutputStream out = new FileOutputStream(installFrom)) {
					byte[] buf = new byte[65536]; int n;
					while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
				}
			}
			installFrom.setReadable(true, false);
			Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			intent.setDataAndType(android.net.Uri.fromFile(installFrom), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// Marks the install as not from an unknown source.
			intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
			ctx.startActivity(intent);
			Logr.i("apk legacy install intent launched (Android < 21)");
			return true;
		} catch (Exception e) { Logr.w("legacy install failed: " + e.getMessage()); return false; }
	}

	/**
	 * App-APK self-update. Downloads the advertised APK, checks its sha256 and the ECDSA
	 * signature over the update metadata, then installs it.
	 * Returns true if an install was launched. */
	public boolean apkUpdate(okhttp3.OkHttpClient http, String centralUrl, String token, int currentVersionCode) {
		// The same flag as stage(), so a bundle stage and an APK update never overlap.
		if (!BUSY.compareAndSet(false, true)) { Logr.w("apk update skipped — another OTA op in flight"); return false; }
		try {
			okhttp3.Request r = new okhttp3.Request.Builder()
				.url(centralUrl.replaceAll("/+$", "") + "/device/apk-update?versionCode=" + currentVersionCode)
				.header("Authorization", "Bearer " + token).build();
			org.json.JSONObject meta;
			try (okhttp3.Response resp = http.newCall(r).execute()) {
				if (!resp.isSuccessful() || resp.body() == null) return false;
				meta = new org.json.JSONObject(resp.body().string());
			}
			if (!meta.optBoolean("update", false)) return false;
			int newCode = meta.optInt("versionCode", 0);
			// A strictly higher versionCode is required; a missing versionCode reads as 0 and is
			// refused.
			if (newCode <= currentVersionCode) return false;
			String expected = meta.optString("sha256", "");
			String origin = originOf(centralUrl);
			// A fixed file name: each update overwrites the previous download.
			File apk = new File(ctx.getCacheDir(), "update.apk");
			// downloadTo returns the sha256 of the downloaded bytes; refuse on mismatch with the advertised one.
			String got = downloadTo(http, origin + meta.optString("url"), token, apk);
			// This check runs only for a 64-char sha256, but verifySignature compares the digest
			// against meta's sha256 regardless.
			if (expected.length() == 64 && !got.equalsIgnoreCase(expected)) { Logr.w("apk checksum mismatch — refusing"); apk.delete(); return false; }
			// the sha256 ties the bytes to this envelope, but the envelope itself must
			// be ECDSA-signed — verifySignature also rejects a missing or mismatching sha256.
			if (!verifySignature(meta, got, "apk")) { Logr.w("apk signature/identity invalid — refusing"); apk.delete(); return false; }
			Logr.i("apk update " + currentVersionCode + " → " + newCode + " (installing, signature OK)");
			// BUSY stays held through installApk and is released in finally.
			return installApk(apk);
		} catch (Exception e) { Logr.w("apk update failed: " + e.getMessage()); return false; }
		finally { BUSY.set(false); }
	}

	// ---- helpers ----

	/** Streams the download to dest while hashing; returns the lowercase hex sha256.
	 *  Bearer-authed. Caller is responsible for verifying the digest. */
	private String downloadTo(okhttp3.OkHttpClient http, String url, String bearer, File dest) throws Exception {
		okhttp3.Request.Builder b = new okhttp3.Request.Builder().url(url);
		// A null bearer sends the request without an Authorization header.
		if (bearer != null) b.header("Authorization", "Bearer " + bearer);
		try (okhttp3.Response resp = http.newCall(b.build()).execute()) {
			// Non-2xx responses throw with the status code, so callers land in their catch.
			if (!resp.isSuccessful() || resp.body() == null) throw new Exception("HTTP " + resp.code());
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			try (InputStream in = resp.body().byteStream(); FileOutputStream out = new FileOutputStream(dest)) {
				byte[] buf = new byte[65536]; int n;
				// Hashing runs on the same buffers as the write, so the digest covers exactly the
				// bytes on disk.
				while ((n = in.read(buf)) != -1) { out.write(buf, 0, n); md.update(buf, 0, n); }
				out.flush();
			}
			return toHex(md.digest());
		}
	}

	private void unzip(File zip, File dest) throws Exception {
		// Canonical form resolves ".." and links before the prefix test.
		String destPath = dest.getCanonicalPath();
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry e;
			while ((e = zis.getNextEntry()) != null) {
				File out = new File(dest, e.getName());
				// The appended separator keeps a sibling such as dest name plus a suffix from passing
				// the prefix test. An entry resolving to dest itself is also rejected.
				if (!out.getCanonicalPath().startsWith(destPath + File.separator)) throw new Exception("zip-slip blocked: " + e.getName());
				if (e.isDirectory()) { out.mkdirs(); }
				else {
					// Parent directories are created because archives may omit explicit directory
					// entries.
					out.getParentFile().mkdirs();
					try (FileOutputStream fos = new FileOutputStream(out)) {
						byte[] buf = new byte[65536]; int n;
						while ((n = zis.read(buf)) != -1) fos.write(buf, 0, n);
					}
				}
				zis.closeEntry();
			}
		}
	}

	private void copyAssetDir(String assetPath, File dest) throws Exception {
		String[] children = ctx.getAssets().list(assetPath);
		// An asset path that lists no children is copied as a single file.
		if (children == null || children.length == 0) {
			// it's a file
			dest.getParentFile().mkdirs();
			try (InputStream in = ctx.getAssets().open(assetPath); OutputStream out = new FileOutputStream(dest)) {
				byte[] buf = new byte[65536]; int n;
				while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
			}
			return;
		}
		// Recurses depth-first; each child path is relative to the asset root.
		dest.mkdirs();
		for (String c : children) copyAssetDir(assetPath + "/" + c, new File(dest, c));
	}

	private static void deleteRec(File f) {
		// Null or missing paths are a no-op.
		if (f == null || !f.exists()) return;
		if (f.isDirectory()) { File[] cs = f.listFiles(); if (cs != null) for (File c : cs) deleteRec(c); }
		f.delete();
	}

	private static String originOf(String url) {
		try { android.net.Uri u = android.net.Uri.parse(url);
			return u.getScheme() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : ""); }
		catch (Exception e) { return ""; }
	}

	/**
	 * Lowercase, two chars per byte: a 32-byte SHA-256 becomes 64 chars.
	 */
	private static String toHex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }

	/**
	 * True only if {@code candidate} is a STRICTLY newer version than {@code active}. Compares
	 * dot-separated segments numerically, falling back to string comparison for segments that
	 * aren't ints. No active version (fresh/seed) accepts any candidate. This
	 * blocks downgrading to an older validly-signed bundle/apk (downgrade/replay attack).
	 */
	static boolean isNewerVersion(String candidate, String active) {
		// No active version accepts any candidate. Missing segments count as "0", so "1.2" equals
		// "1.2.0" and is not newer.
		if (active == null || active.isEmpty()) return true;
		if (candidate == null || candidate.isEmpty()) return false;
		String[] a = candidate.split("\\."), b = active.split("\\.");
		int n = Math.max(a.length, b.length);
		for (int i = 0; i < n; i++) {
			String sa = i < a.length ? a[i] : "0";
			String sb = i < b.length ? b[i] : "0";
			int na, nb;
			// Numeric when both segments parse: "1.10" beats "1.9" because 10 > 9.
			try { na = Integer.parseInt(sa); nb = Integer.parseInt(sb); }
			catch (NumberFormatException e) { int c = sa.compareTo(sb); if (c != 0) return c > 0; continue; }
			if (na != nb) return na > nb;
		}
		return false; // identical → not newer (stage must not reinstall the same version)
	}

	private static String sha256hex(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// A null input is hashed as "", so a missing preflight/postflight signs the same as an
			// empty one.
			return toHex(md.digest((s == null ? "" : s).getBytes("UTF-8")));
		} catch (Exception e) { return ""; }
	}

	/**
	 * Verifies central's ECDSA-P256 signature over the canonical tuple
	 * {@code ota1|kind|version|versionCode|sha256|sha(preflight)|sha(postflight)}.
	 * Binds code (sha), metadata (version/kind/code) AND the guard scripts (pre/postflight)
	 * to the signed artifact. Fail-closed: an empty baked key or a missing signature refuses
	 * everything. The signature's `kind` must match what we expected (no bundle↔apk replay).
	 */
	static boolean verifySignature(org.json.JSONObject meta, String gotSha, String expectKind) {
		// Base64 X.509 SubjectPublicKeyInfo, parsed below as an EC key.
		String keyB64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE7cUi5712YiH84MwTaGPDPYUY5R06Lead4fZ5D7XwVoc8et4fiEYrTLk6IstWqUpEFIVeKyjsFNFznt/F4ujMxg==";
		if (keyB64.length() == 0) { Logr.w("no OTA public key baked — refusing update"); return false; } // FAIL CLOSED
		String sig = meta.optString("signature", null);
		if (sig == null || sig.length() == 0) return false;
		// kind defaults to "bundle", so an APK envelope must carry kind explicitly to pass
		// apkUpdate.
		String kind = meta.optString("kind", "bundle");
		if (!kind.equals(expectKind)) { Logr.w("OTA kind mismatch: got " + kind + " expected " + expectKind); return false; }
		// Lowercased to match toHex output, since the signed tuple is compared byte-exact.
		String sha = meta.optString("sha256", "").toLowerCase();
		// A null gotSha skips this binding check. Both callers pass the computed digest.
		if (gotSha != null && !gotSha.equalsIgnoreCase(sha)) return false; // bind sig to the exact bytes
		// Field order and the "|" separators must match the signer exactly. A missing versionCode
		// enters as 0.
		String canon = "ota1|" + kind + "|" + meta.optString("version") + "|" + meta.optInt("versionCode", 0)
			+ "|" + sha + "|" + sha256hex(meta.optString("preflight", "")) + "|" + sha256hex(meta.optString("postflight", ""));
		try {
			byte[] der = android.util.Base64.decode(keyB64, android.util.Base64.DEFAULT);
			java.security.PublicKey pub = java.security.KeyFactory.getInstance("EC").generatePublic(new java.security.spec.X509EncodedKeySpec(der));
			java.security.Signature v = java.security.Signature.getInstance("SHA256withECDSA");
			v.initVerify(pub); v.update(canon.getBytes("UTF-8"));
			return v.verify(android.util.Base64.decode(sig, android.util.Base64.DEFAULT));
		} catch (Exception e) { Logr.w("signature verify error: " + e.getMessage()); return false; }
	}
}
