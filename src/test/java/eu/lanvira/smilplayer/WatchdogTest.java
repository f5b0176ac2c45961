/*
 * Checks the paths that bring the kiosk back: a repeating 120 s alarm that starts KioskActivity
 * and restarts PlayerService once it is destroyed but does nothing in maintenance, the service's
 * content watchdog, BOOT_COMPLETED, scheduleRelaunch, and the default uncaught-exception handler.
 */
package eu.lanvira.smilplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

/** No KioskActivity is ever created here, so KioskActivity.current() stays null. */
@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {

    private final ShadowApplication app = shadowOf(App.get());
    /**
     * The alarm shadow records alarms without firing them; the tests fire one by sending its
     * PendingIntent.
     */
    private final ShadowAlarmManager alarms = shadowOf(App.get().getSystemService(AlarmManager.class));

    private static void assertStarts(Class<?> component, Intent intent) {
        assertEquals(component.getName(), intent.getComponent().getClassName());
    }

    @Test public void theWatchdogAlarmRestartsTheActivityAndTheServiceOutsideMaintenance() throws Exception {
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 120,000 ms is a two-minute repeat interval.
        assertEquals(120_000, alarm.interval);

        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertStarts(KioskActivity.class, app.getNextStartedActivity());
        assertNull(app.getNextStartedService()); // the service is alive

        service.destroy();
        // Once the service is destroyed, the same alarm must also start PlayerService again.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertStarts(KioskActivity.class, app.getNextStartedActivity());
        assertStarts(PlayerService.class, app.getNextStartedService());

        // In maintenance the alarm must not start the activity.
        Identity.setMaintenance(true);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.getNextStartedActivity());
    }

    @Test public void theContentWatchdogRelaunchesAGoneActivity() {
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
        // Within 30 s on the looper clock the content watchdog must find no activity and relaunch
        // it, with NEW_TASK because the start comes from a service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Intent relaunch = app.getNextStartedActivity();
        assertStarts(KioskActivity.class, relaunch);
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        service.destroy();
    }

    @Test public void bootCompletedStartsTheKiosk() {
        App.get().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertStarts(KioskActivity.class, app.getNextStartedActivity());
    }

    @Test public void aRelaunchIsScheduledAFewSecondsAhead() {
        App.get().scheduleRelaunch();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The looper clock is paused, so elapsedRealtime has not moved since the call and the
        // trigger is exactly 3000 ms ahead.
        assertEquals(SystemClock.elapsedRealtime() + 3000, alarm.triggerAtTime);
        assertStarts(KioskActivity.class, shadowOf(alarm.operation).getSavedIntent());
    }

    @Test public void anUncaughtExceptionIsRecordedAndRelaunches() {
        // Calling the installed default handler directly must record a fatal for a later upload
        // and schedule a relaunch alarm.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(Logr.consumeFatal().startsWith("FATAL uncaught: java.lang.IllegalStateException: boom"));
        assertStarts(KioskActivity.class, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
    }
}
