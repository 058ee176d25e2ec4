/*
 * Tests boot handling, the scheduled display-off window, the nightly restart and heartbeat
 * back-off under Robolectric. Receivers start `BootLaunchService`, and `runLaunchService` plays
 * Android's part: it checks and runs that service, then returns the activity intent it launched so
 * the test can hand it to the running player with `controller.newIntent`. `startPlayer` drains the
 * service and activity queues filled during start-up, so later `getNext…` calls see only starts
 * caused by the test. `alarmFor` inspects the shadow AlarmManager by target class.
 */
package au.net.dorledor.cinemasign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // Tests may already have destroyed the activity, and destroying it twice is avoided by the
        // `isDestroyed` check.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    static Application app() {
        return (Application) TestSupport.context();
    }

    /**
     * Returns HH:mm for now plus the given minutes. Calendar rolls over midnight, so at 23:30 an
     * offset of 60 gives "00:30" and -60 gives "22:30".
     */
    static String minutesFromNow(int minutes) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutes);
        return String.format(Locale.US, "%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
    }

    // What Android does with BootLaunchService's start: runs it, and hands its activity launch to
    // the running player.
    Intent runLaunchService() {
        // Takes the oldest recorded service start, which must be `BootLaunchService`.
        // `startCommand(0, 1)` passes no flags and start id 1.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(BootLaunchService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(BootLaunchService.class, service).create().startCommand(0, 1);
        // Lets work the service posted run so its activity launch is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent launch = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return launch;
    }

    MainActivity startPlayer() throws Exception {
        DisplayTest.programme("Poster");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Empty loops: each `getNext…` call removes one recorded start, so these drain the queues
        // left by start-up.
        while (shadowOf(app()).getNextStartedService() != null) { }
        while (shadowOf(app()).getNextStartedActivity() != null) { }
        return controller.get();
    }

    static boolean alarmFor(String className) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms without a PendingIntent get an empty Intent whose component is null, so they
            // never match.
            Intent intent = alarm.operation == null ? new Intent() : shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(className)) return true;
        }
        return false;
    }

    @Test
    public void bootStartsTheServiceThenThePlayerAndArmsTheAlarms() {
        TestSupport.accepted("Poster");
        AppSettings.putBootBoolean(app(), "DisplaySchedule", true);
        // `setPackage` limits the boot broadcast to this app's own receivers.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        TestSupport.idle();
        assertTrue(alarmFor(NightlyRestartReceiver.class.getName()));
        assertTrue(alarmFor(DisplayScheduleReceiver.class.getName()));
        // With the display schedule on, boot arms both alarms and opens the player directly. The
        // queued `BootLaunchService` start then launches the player again.
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), runLaunchService().getComponent().getClassName());

        // With `AutoStartOnBoot` false, a second boot starts no service.
        AppSettings.putBootBoolean(app(), "AutoStartOnBoot", false);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        TestSupport.idle();
        assertEquals(null, shadowOf(app()).getNextStartedService());
    }

    @Test
    public void displayOffBringsTheSleepingScreenAndDisplayOnTheDisplay() throws Exception {
        MainActivity activity = startPlayer();
        AppSettings.putBootBoolean(app(), "DisplaySchedule", true);
        // DISPLAY_OFF goes through `BootLaunchService`, and its launch intent must reach the
        // running activity via `newIntent` to switch to the sleep screen.
        new DisplayScheduleReceiver().onReceive(app(), new Intent("au.net.dorledor.cinemasign.DISPLAY_OFF"));
        controller.newIntent(runLaunchService());
        TestSupport.idle();
        assertTrue(activity.scheduledDisplayOff);
        assertEquals("sleep", activity.currentScreen);
        assertTrue(TestSupport.screenText(activity).contains("Display sleeping until"));

        new DisplayScheduleReceiver().onReceive(app(), new Intent("au.net.dorledor.cinemasign.DISPLAY_ON"));
        controller.newIntent(runLaunchService());
        TestSupport.idle();
        assertFalse(activity.scheduledDisplayOff);
        assertEquals("display", activity.currentScreen);
        assertFalse(activity.currentPosterTitle.isEmpty());
    }

    @Test
    public void nightlyRestartRunsOutsideTheOffWindowAndWaitsForDisplayOnInsideIt() throws Exception {
        MainActivity activity = startPlayer();
        // Outside any off window the restart finishes the activity, records a kill of this process
        // and arms an alarm that relaunches `MainActivity`.
        new NightlyRestartReceiver().onReceive(app(), new Intent(NightlyRestartReceiver.ACTION));
        controller.newIntent(runLaunchService());
        TestSupport.idle();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(alarmFor(MainActivity.class.getName()));
        // Clearing the recorded kills lets the later `wasKilled` checks reflect only the deferred
        // restart.
        ShadowProcess.clearKilledProcesses();
        // The process is gone on a device; here the finished activity is destroyed with it.
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity = controller.get();
        AppSettings.putBootBoolean(app(), "DisplaySchedule", true);
        // The window from an hour ago to an hour ahead holds now. The restart is therefore only
        // recorded as pending: no service starts and no kill happens.
        AppSettings.putBootString(app(), "DisplayOffTime", minutesFromNow(-60));
        AppSettings.putBootString(app(), "DisplayOnTime", minutesFromNow(60));
        new NightlyRestartReceiver().onReceive(app(), new Intent(NightlyRestartReceiver.ACTION));
        assertTrue(AppSettings.getBootBoolean(app(), "NightlyRestartPending"));
        assertEquals(null, shadowOf(app()).getNextStartedService());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // DISPLAY_ON clears the pending flag and launches with `deferred_nightly_restart`, and
        // delivering that intent performs the kill.
        new DisplayScheduleReceiver().onReceive(app(), new Intent("au.net.dorledor.cinemasign.DISPLAY_ON"));
        assertFalse(AppSettings.getBootBoolean(app(), "NightlyRestartPending"));
        Intent launch = runLaunchService();
        assertTrue(launch.getBooleanExtra("deferred_nightly_restart", false));
        controller.newIntent(launch);
        TestSupport.idle();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void heartbeatReachesTheLocalServerAndBacksOffAfterAFailure() throws Exception {
        // Port 0 picks a free port, unlike PlayerExample's fixed one.
        StandInServer standIn = new StandInServer(0, Paths.get("stubs"));
        standIn.server.start();
        try {
            AppSettings settings = TestSupport.accepted("Poster");
            settings.putPrefString("HeartbeatUrl", standIn.baseUrl() + "/heartbeat");
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // Heartbeats arrive from another thread, so this polls real time every 50 ms for up to
            // 10 s. `get(0)` below throws if none came.
            long deadline = System.currentTimeMillis() + 10_000L;
            while (standIn.heartbeats.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50);
            JSONObject payload = new JSONObject(standIn.heartbeats.get(0));
            assertEquals(settings.getInstallationId(), payload.getString("installation_id"));
            // "Test player" and "Poster" are the values `accepted` stored.
            assertEquals("Test player", payload.getString("display_name"));
            assertEquals("Poster", payload.getString("display_type"));
        } finally {
            standIn.server.stop(0);
        }
        // The server is now stopped, so a forced send fails and counts 1. An unforced send during
        // back-off does not try again and keeps `lastAttemptMillis`. After 5 ms a forced send
        // tries again, counts 2 and gets a new timestamp.
        CinemaSignHeartbeat heartbeat = controller.get().heartbeat;
        heartbeat.sendHeartbeat(true);
        assertEquals(1, heartbeat.failureCount);
        long attempted = heartbeat.lastAttemptMillis;
        heartbeat.sendHeartbeat(false);
        assertEquals("Backing off after failure", heartbeat.status);
        assertEquals(attempted, heartbeat.lastAttemptMillis);
        Thread.sleep(5);
        heartbeat.sendHeartbeat(true);
        assertEquals(2, heartbeat.failureCount);
        assertNotEquals(attempted, heartbeat.lastAttemptMillis);
    }

    @Test
    public void offWindowWrapsPastMidnightAndPassedTimesMoveToTomorrow() {
        Context context = app();
        AppSettings.putBootBoolean(context, "DisplaySchedule", true);
        // Off two hours from now until one hour from now: the window wraps and holds now.
        AppSettings.putBootString(context, "DisplayOffTime", minutesFromNow(120));
        AppSettings.putBootString(context, "DisplayOnTime", minutesFromNow(60));
        assertTrue(DisplayScheduleReceiver.isInScheduledOffWindow(context));
        // Off in one hour and on in two hours is a same-day window that does not yet hold now.
        AppSettings.putBootString(context, "DisplayOffTime", minutesFromNow(60));
        AppSettings.putBootString(context, "DisplayOnTime", minutesFromNow(120));
        assertFalse(DisplayScheduleReceiver.isInScheduledOffWindow(context));
        // Equal off and on times give an empty window, which never holds now.
        AppSettings.putBootString(context, "DisplayOnTime", minutesFromNow(60));
        assertFalse(DisplayScheduleReceiver.isInScheduledOffWindow(context));

        // A time 30 minutes past moves to tomorrow, about 23.5 hours ahead. The assertion accepts
        // anything over 22 hours and up to 24 hours.
        long next = DisplayScheduleReceiver.nextOccurrenceMillis(context, minutesFromNow(-30));
        long now = System.currentTimeMillis();
        assertTrue(next > now + 22 * 3_600_000L && next <= now + 24 * 3_600_000L);
        // With `NightlyRestart` off, rescheduling leaves no restart alarm armed.
        AppSettings.putBootBoolean(context, "NightlyRestart", false);
        NightlyRestartReceiver.reschedule(context);
        assertFalse(alarmFor(NightlyRestartReceiver.class.getName()));
    }
}
