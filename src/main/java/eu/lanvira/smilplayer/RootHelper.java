package eu.lanvira.smilplayer;

import java.io.DataOutputStream;

/**
 * RootHelper — runs a shell command as root via {@code su} when the device is rooted. Used for
 * privileged commands such as {@code reboot} (system-reboot) and {@code pm clear} (wipe).
 * Degrades gracefully: if {@code su} is absent or denied, calls return false (or null) and the
 * caller falls back to non-root behaviour.
 */
public final class RootHelper {
    private RootHelper() {}

    // `su` can block for a long time when nothing can ever grant root, so every call is bounded
    // by a watchdog that kills the process after this timeout.
    private static final long TIMEOUT_MS = 8000;
    // Availability is probed ONCE per process (at most one bounded wait) and cached.
    private static Boolean cached;

    /** True if `su` can be invoked non-interactively (and the first probe completed in time). */
    public static synchronized boolean available() {
        // Synchronized, so only one probe ever runs. A denied or timed-out probe is cached as
        // false for the life of the process.
        if (cached != null) return cached;
        cached = run("id");
        return cached;
    }

    /** Watchdog that destroys the `su` process after TIMEOUT_MS so exec/waitFor can't hang
     *  forever on a device that will never grant root. destroy() unblocks a stuck read (EOF);
     *  callers also invoke interrupt() so their normal path stops waiting immediately. */
    private static Thread armWatchdog(final Process p) {
        // Interrupting ends the sleep early. The daemon flag keeps a pending watchdog from holding
        // up process exit.
        Thread t = new Thread(() -> {
            try { Thread.sleep(TIMEOUT_MS); p.destroy(); } catch (InterruptedException ignored) { /* finished */ }
        }, "roothelper-watchdog");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Run a single shell command as root. Returns true on exit code 0. Safe when not rooted. */
    public static boolean run(String cmd) {
        Process p = null;
        Thread watchdog = null;
        try {
            p = Runtime.getRuntime().exec("su");
            watchdog = armWatchdog(p);
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            // "exit" ends the root shell after the command, so waitFor can return.
            os.writeBytes(cmd + "\n");
            os.writeBytes("exit\n");
            os.flush();
            // A denied su or a watchdog kill yields a nonzero exit, so both read as false.
            return p.waitFor() == 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (watchdog != null) watchdog.interrupt();
            if (p != null) try { p.destroy(); } catch (Exception ignored) {}
        }
    }

    /** Run a single shell command as root and return its combined stdout/stderr.
     *  Returns null when not rooted or the command failed. */
    public static String capture(String cmd) {
        Process p = null;
        Thread watchdog = null;
        try {
            // Here the command goes through -c rather than stdin. Output is read to EOF before
            // waitFor, so a full pipe cannot stall the child.
            ProcessBuilder pb = new ProcessBuilder("su", "-c", cmd);
            pb.redirectErrorStream(true);
            p = pb.start();
            watchdog = armWatchdog(p);
            String out = WebAppServer.slurpStream(p.getInputStream());
            // A denied su, a failed command or a watchdog kill exits nonzero, so it reads as null.
            return p.waitFor() == 0 ? out : null;
        } catch (Exception e) { return null; }
        finally {
            if (watchdog != null) watchdog.interrupt();
            if (p != null) try { p.destroy(); } catch (Exception ignored) {}
        }
    }
}
