/*
 * Collects log lines from the shell and from the WebView player into a 500-line in-memory ring,
 * and appends each line to shell.log in the app files directory; shell lines also go to Android's
 * log, player lines do not. init must run first to set the file paths: before that, lines reach
 * only memory and logcat, and fatal's file write fails and is ignored. fatal stores the last crash
 * trace in a separate file, which consumeFatal reads once and then deletes. The methods that touch
 * the ring are synchronized on the class, so ring updates and file appends are serialized.
 */
package eu.lanvira.smilplayer;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Device log buffer + file persistence: a 500-entry in-memory ring, an appended
 * shell.log (rotated to shell.log.1 past 1 MiB) and last-fatal.log (consumed once).
 * Player console messages are bridged in via KioskActivity's WebChromeClient.
 */
public final class Logr {
    private Logr() {}

    private static final String TAG = "smilplayer";
    private static final int CAP = 500;
    private static final long FILE_MAX = 1_048_576L;
    /**
     * An oldest-first ring of formatted lines; add trims from the front once the size exceeds CAP,
     * so the ring holds at most 500 lines.
     */
    private static final Deque<String> BUF = new ArrayDeque<>();
    private static File logFile, fatalFile;

    public static void init(Context ctx) {
        File dir = ctx.getFilesDir();
        logFile = new File(dir, "shell.log");
        fatalFile = new File(dir, "last-fatal.log");
    }

    public static synchronized void i(String msg) { add("INFO", msg); Log.i(TAG, msg); }
    public static synchronized void w(String msg) { add("WARN", msg); Log.w(TAG, msg); }
    public static synchronized void e(String msg) { add("ERROR", msg); Log.e(TAG, msg); }
    public static synchronized void player(String level, String msg, String src, int line) {
        String where = (src != null && src.length() > 0) ? (" (" + shortSrc(src) + ":" + line + ")") : "";
        add("PLAYER/" + level, msg + where);
    }
    private static String shortSrc(String s) {
        int i = s.lastIndexOf('/');
        return i >= 0 ? s.substring(i + 1) : s;
    }

    public static synchronized void fatal(String kind, Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        String rec = "FATAL " + kind + ": " + sw.toString();
        e(rec);
        try (FileWriter fw = new FileWriter(fatalFile, false)) {
            fw.write(rec);
        } catch (Exception ignore) {}
    }

    private static void add(String lvl, String msg) {
        String line = System.currentTimeMillis() + " [" + lvl + "] " + msg;
        BUF.addLast(line);
        while (BUF.size() > CAP) BUF.removeFirst();
        appendFile(line);
    }

    private static void appendFile(String line) {
        if (logFile == null) return;
        try {
            // The size is checked before each append, so rotation happens on the first write after
            // the file passes 1 MiB, and the append below then starts a fresh shell.log.
            if (logFile.length() > FILE_MAX) {
                File rot = new File(logFile.getParentFile(), "shell.log.1");
                logFile.renameTo(rot);
            }
            try (FileWriter fw = new FileWriter(logFile, true)) { fw.write(line); fw.write("\n"); }
        } catch (Exception ignore) {}
    }

    public static synchronized List<String> tail(int n) {
        List<String> all = new ArrayList<>(BUF);
        int from = Math.max(0, all.size() - n);
        return new ArrayList<>(all.subList(from, all.size()));
    }

    /** Returns + clears the persisted fatal-crash record, or null. */
    public static synchronized String consumeFatal() {
        try {
            if (fatalFile != null && fatalFile.exists()) {
                // Reads at most 64 KiB in a single read call, so a longer record is cut short, and
                // the file is deleted either way.
                byte[] buf = new byte[(int) Math.min(fatalFile.length(), 65536)];
                FileInputStream in = new FileInputStream(fatalFile);
                int r = in.read(buf); in.close();
                fatalFile.delete();
                return r > 0 ? new String(buf, 0, r) : null;
            }
        } catch (Exception ignore) {}
        return null;
    }
}
