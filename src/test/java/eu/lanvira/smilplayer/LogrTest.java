/*
 * Checks the three stores Logr keeps: an in-memory ring capped at 500 lines, files/shell.log
 * rotated to shell.log.1 once it exceeds 1 MiB, and a fatal record that can be taken only once.
 */
package eu.lanvira.smilplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogrTest {

    private final File dir = App.get().getFilesDir();

    @Test public void theRingKeepsTheNewest500() {
        for (int i = 0; i < 600; i++) Logr.i("line " + i);
        List<String> all = Logr.tail(1000);
        assertEquals(500, all.size());
        assertTrue(all.get(0).endsWith("[INFO] line 100"));
        assertTrue(Logr.tail(1).get(0).endsWith("[INFO] line 599"));
    }

    @Test public void theLogFileRotatesPast1MiB() throws Exception {
        File log = new File(dir, "shell.log");
        // 1,048,577 bytes is one byte over 1 MiB (1,048,576), so the next write must move the file
        // to shell.log.1 at its full length and write the new line to shell.log.
        try (RandomAccessFile f = new RandomAccessFile(log, "rw")) { f.setLength(1_048_577); }
        Logr.w("after");
        assertEquals(1_048_577, new File(dir, "shell.log.1").length());
        assertTrue(Identity.read(log).endsWith("[WARN] after\n"));
    }

    @Test public void aFatalRecordIsConsumedOnce() {
        Logr.fatal("uncaught", new RuntimeException("boom"));
        assertTrue(Logr.consumeFatal().startsWith("FATAL uncaught: java.lang.RuntimeException: boom"));
        // consumeFatal clears the record, so a second call returns null.
        assertNull(Logr.consumeFatal());
    }
}
