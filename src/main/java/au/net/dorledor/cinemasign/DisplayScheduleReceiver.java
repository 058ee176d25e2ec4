/*
 * Drives a daily display off and on cycle from alarms that broadcast back to this receiver. Off
 * and on times come from AppSettings boot strings, default 23:00 and 07:00. They are turned into
 * the next instant in the display time zone and armed as one-shot exact alarms, which each firing
 * re-arms. Every state change ends in BootLaunchService through startWakeService, and the on path
 * first takes a screen wake lock. While the year is below the cutoff, the time alarms are
 * cancelled and a recheck alarm retries reapplySchedule every 30 seconds.
 */
package au.net.dorledor.cinemasign;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.Calendar;

/**
 * Schedules the display off/on alarms and applies the scheduled display state.
 */
public class DisplayScheduleReceiver extends BroadcastReceiver {
    /**
     * Test wake and clock recheck are handled before the enabled check, so they act even when the
     * schedule is off; any other action with the schedule disabled cancels every alarm and stops.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent == null ? "" : intent.getAction();
        if ("au.net.dorledor.cinemasign.DISPLAY_TEST_WAKE".equals(action)) {
            acquireWakeLock(context);
            startWakeService(context, "on", false, false);
            return;
        }
        if ("au.net.dorledor.cinemasign.DISPLAY_CLOCK_RECHECK".equals(action)) {
            reapplySchedule(context);
            return;
        }
        if (!AppSettings.getBootBoolean(context, "DisplaySchedule")) {
            cancelDisplayAlarms(context);
            cancelClockRecheck(context);
            return;
        }
        // The alarms are one-shot, so each delivery re-arms both; nextOccurrenceMillis pushes the
        // time that just fired to the next day.
        scheduleDisplayAlarms(context);

        if ("au.net.dorledor.cinemasign.DISPLAY_OFF".equals(action)) {
            // Scheduled off passes sleepAfterLaunch true, so BootLaunchService posts its mode 0
            // task instead of the second launch.
            startWakeService(context, "off", false, true);
        } else if ("au.net.dorledor.cinemasign.DISPLAY_ON".equals(action)) {
            acquireWakeLock(context);
            // The pending nightly restart flag is consumed here and sent on as the deferred
            // restart extra.
            startWakeService(context, "on",
                AppSettings.consumeNightlyRestartPending(context), false);
        }
    }

    /**
     * Arms or defers the alarms without applying the current state, unlike reapplySchedule, which
     * also switches the display now.
     */
    public static void refreshSchedule(Context context) {
        if (!AppSettings.getBootBoolean(context, "DisplaySchedule")) {
            cancelDisplayAlarms(context);
            cancelClockRecheck(context);
            return;
        }

        // A year below the cutoff is taken as an unset clock, so no wall-clock alarms are armed
        // from it.
        if (Calendar.getInstance().get(Calendar.YEAR) >= 2024) {
            cancelClockRecheck(context);
            scheduleDisplayAlarms(context);
        } else {
            cancelDisplayAlarms(context);
            AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // The recheck uses elapsed realtime, so it fires 30 seconds later even while the
                // wall clock is unusable; its delivery goes to reapplySchedule.
                setExactAlarm(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 30000L,
                    makePendingIntent(context, "au.net.dorledor.cinemasign.DISPLAY_CLOCK_RECHECK", 2104));
            }
            Log.w("CinemaSignSchedule",
                "System clock is not valid yet; display schedule deferred");
        }
    }

    /**
     * Runs on clock changes and rechecks; with a valid clock it re-arms the alarms, then starts
     * the service in the off or on state that matches the current time.
     */
    public static void reapplySchedule(Context context) {
        if (!AppSettings.getBootBoolean(context, "DisplaySchedule")) {
            cancelDisplayAlarms(context);
            cancelClockRecheck(context);
            return;
        }

        boolean clockValid = Calendar.getInstance().get(Calendar.YEAR) >= 2024;
        if (!clockValid) {
            cancelDisplayAlarms(context);
            AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                setExactAlarm(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 30000L,
                    makePendingIntent(context, "au.net.dorledor.cinemasign.DISPLAY_CLOCK_RECHECK", 2104));
            }
            Log.w("CinemaSignSchedule",
                "System clock is still invalid; checking again in 30 seconds");
            return;
        }

        // Clearing the recheck once the clock is valid ends the 30-second retry loop.
        cancelClockRecheck(context);
        scheduleDisplayAlarms(context);
        boolean offWindow = isInScheduledOffWindow(context);
        Log.i("CinemaSignSchedule",
            "Clock is valid; applying current display schedule state: " +
                (offWindow ? "off" : "on"));
        if (offWindow) {
            startWakeService(context, "off", false, true);
        } else {
            acquireWakeLock(context);
            startWakeService(context, "on",
                AppSettings.consumeNightlyRestartPending(context), false);
        }
    }

    /**
     * Off 23:00 is 1380 and on 07:00 is 420; since off is greater, the window wraps, so 23:30
     * (1410) and 06:59 (419) are inside and 12:00 (720) is not. With off 01:00 and on 05:00 the
     * plain range puts 03:00 inside. Equal times mean no off window.
     */
    public static boolean isInScheduledOffWindow(Context context) {
        if (!AppSettings.getBootBoolean(context, "DisplaySchedule")) {
            return false;
        }
        // An invalid clock also reports false, so callers treat an unset clock as the on state.
        if (Calendar.getInstance().get(Calendar.YEAR) < 2024) {
            return false;
        }
        int off = parseMinutes(AppSettings.getBootString(context,
            "DisplayOffTime", "23:00"));
        int on = parseMinutes(AppSettings.getBootString(context,
            "DisplayOnTime", "07:00"));
        java.util.Calendar now =
            java.util.Calendar.getInstance(
                AppSettings.getDisplayTimeZone(context));
        int current = now.get(java.util.Calendar.HOUR_OF_DAY) * 60
            + now.get(java.util.Calendar.MINUTE);
        // The off window may wrap past midnight.
        return off != on && (off < on
            ? current >= off && current < on
            : current >= off || current < on);
    }

    /**
     * A disabled setting returns before any broadcast; a RuntimeException from building or sending
     * the intent is logged and swallowed.
     */
    public static void requestCecStandby(Context context) {
        if (!AppSettings.getBootBoolean(context, "DisplayScheduleCec")) {
            Log.i("CinemaSignSchedule",
                "HDMI-CEC display power is disabled; keeping the sleeping screen active");
            return;
        }

        try {
            Intent cecIntent = new Intent("com.amazon.tv.settings.action.SLEEP");
            cecIntent.setComponent(new android.content.ComponentName(
                "com.amazon.tv.settings.v2",
                "com.amazon.tv.settings.v2.sleep.SleepTimerBroadcastReceiver"));
            // The sleep intent is only sent on Amazon hardware.
            if ("Amazon".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
                context.sendBroadcast(cecIntent);
                Log.i("CinemaSignSchedule",
                    "Fire TV sleep request sent");
            } else {
                Log.i("CinemaSignSchedule",
                    "No vendor HDMI-CEC standby API is available; keeping the Cinema Sign sleeping screen active");
            }
        } catch (RuntimeException e) {
            Log.w("CinemaSignSchedule",
                "Fire TV sleep request failed", e);
        }
    }

    public static void scheduleDisplayAlarms(Context context) {
        AlarmManager alarmManager =
            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        setExactAlarm(alarmManager, AlarmManager.RTC_WAKEUP,
            nextOccurrenceMillis(context, AppSettings.getBootString(context,
                "DisplayOffTime", "23:00")),
            makePendingIntent(context, "au.net.dorledor.cinemasign.DISPLAY_OFF", 2101));
        setExactAlarm(alarmManager, AlarmManager.RTC_WAKEUP,
            nextOccurrenceMillis(context, AppSettings.getBootString(context,
                "DisplayOnTime", "07:00")),
            makePendingIntent(context, "au.net.dorledor.cinemasign.DISPLAY_ON", 2102));
    }

    /** Schedules an exact wake if the OS permits, with a safe fallback. */
    public static void setExactAlarm(AlarmManager alarmManager, int type,
                                      long triggerAt,
                                      PendingIntent pendingIntent) {
        try {
            alarmManager.setExactAndAllowWhileIdle(type, triggerAt,
                pendingIntent);
        } catch (SecurityException e) {
            Log.w("CinemaSignSchedule",
                "Exact alarm unavailable; scheduled wake may be delayed", e);
            // On SecurityException it falls back to an inexact idle-allowed alarm, so the wake
            // still happens but possibly late.
            alarmManager.setAndAllowWhileIdle(type, triggerAt, pendingIntent);
        }
    }

    /**
     * Parsing and clamping match parseMinutes. "7:30" at 08:00 gives tomorrow 07:30, "25:99"
     * clamps to 23:59, "abc" or null gives 00:00, and any field past the minutes is ignored.
     */
    public static long nextOccurrenceMillis(Context context, String value) {
        String[] parts = value == null ? new String[0] : value.split(":");
        int hour = 0;
        int minute = 0;
        if (parts.length > 0) {
            try {
                hour = Integer.parseInt(parts[0]);
            } catch (NumberFormatException ignored) {
            }
        }
        if (parts.length > 1) {
            try {
                minute = Integer.parseInt(parts[1]);
            } catch (NumberFormatException ignored) {
            }
        }

        java.util.Calendar calendar =
            java.util.Calendar.getInstance(
                AppSettings.getDisplayTimeZone(context));
        calendar.set(java.util.Calendar.HOUR_OF_DAY,
            Math.max(0, Math.min(23, hour)));
        calendar.set(java.util.Calendar.MINUTE,
            Math.max(0, Math.min(59, minute)));
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        // A time that has already passed today is moved to tomorrow.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            // The <= also sends a time equal to now to tomorrow, so an alarm re-armed at its own
            // firing instant is not due again at once.
            calendar.add(java.util.Calendar.DAY_OF_YEAR, 1);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Builds PendingIntents equal to the armed ones (same component, action and request code),
     * which is what lets AlarmManager match and cancel them.
     */
    public static void cancelDisplayAlarms(Context context) {
        AlarmManager alarmManager =
            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        alarmManager.cancel(makePendingIntent(context, "au.net.dorledor.cinemasign.DISPLAY_OFF",
            2101));
        alarmManager.cancel(makePendingIntent(context, "au.net.dorledor.cinemasign.DISPLAY_ON",
            2102));
    }

    public static void cancelClockRecheck(Context context) {
        AlarmManager alarmManager =
            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        alarmManager.cancel(makePendingIntent(context, "au.net.dorledor.cinemasign.DISPLAY_CLOCK_RECHECK",
            2104));
    }

    /**
     * Each action has its own request code, 2101 to 2104. With FLAG_UPDATE_CURRENT an equal intent
     * and code return the existing PendingIntent, so arming again replaces an alarm instead of
     * adding one.
     */
    public static PendingIntent makePendingIntent(Context context, String action,
                                           int requestCode) {
        Intent receiverIntent =
            new Intent(context, DisplayScheduleReceiver.class);
        receiverIntent.setAction(action);
        return PendingIntent.getBroadcast(context, requestCode,
            receiverIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Sequence: CEC standby if enabled, then the off state without sleepAfterLaunch. Then comes a
     * 15-second elapsed-realtime alarm whose DISPLAY_TEST_WAKE delivery takes a wake lock and
     * starts the on state.
     */
    public static void runDisplayTest(Context context) {
        requestCecStandby(context);
        startWakeService(context, "off", false, false);
        // Wake the display again after 15 seconds.
        AlarmManager alarmManager =
            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            setExactAlarm(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 15000L,
                makePendingIntent(context, "au.net.dorledor.cinemasign.DISPLAY_TEST_WAKE", 2103));
        }
    }

    /**
     * Minutes since midnight with each field clamped: "07:00" gives 420, "23:59" gives 1439, "9"
     * gives 540, and "x:30" gives 30, since an unparsable hour stays 0.
     */
    public static int parseMinutes(String value) {
        String[] parts = value == null ? new String[0] : value.split(":");
        int hour = 0;
        int minute = 0;
        if (parts.length > 0) {
            try {
                hour = Integer.parseInt(parts[0]);
            } catch (NumberFormatException ignored) {
            }
        }
        if (parts.length > 1) {
            try {
                minute = Integer.parseInt(parts[1]);
            } catch (NumberFormatException ignored) {
            }
        }
        return Math.max(0, Math.min(23, hour)) * 60
            + Math.max(0, Math.min(59, minute));
    }

    // Starts BootLaunchService to apply the given schedule state.
    public static void startWakeService(Context context, String scheduleState,
                                         boolean deferredNightlyRestart,
                                         boolean sleepAfterLaunch) {
        // The reason becomes "display schedule off" or "display schedule on"; the other three
        // extras use the keys onStartCommand reads.
        Intent serviceIntent = new Intent(context, BootLaunchService.class);
        serviceIntent.putExtra("reason", "display schedule ".concat(scheduleState));
        serviceIntent.putExtra("schedule_state", scheduleState);
        serviceIntent.putExtra("deferred_restart", deferredNightlyRestart);
        serviceIntent.putExtra("sleep_after_launch", sleepAfterLaunch);
        // A refused start is logged and not rethrown.
        try {
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                UiUtils.startForegroundIntent(context, serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (RuntimeException e) {
            Log.w("CinemaSignSchedule",
                "Could not start wake launch service", e);
        }
    }

    // Turns the screen on and holds it for 15 seconds.
    public static void acquireWakeLock(Context context) {
        PowerManager powerManager =
            (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return;
        }
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE,
            "CinemaSign:scheduledWake");
        // The timeout releases the lock without a release call; ON_AFTER_RELEASE keeps the screen
        // lit a little longer after that.
        wakeLock.acquire(15000L);
    }
}
