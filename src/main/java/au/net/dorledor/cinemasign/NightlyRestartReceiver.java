package au.net.dorledor.cinemasign;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

/**
 * Restarts the player once a night. Inside the display schedule's off window the restart is left
 * pending, and the next DISPLAY_ON runs it.
 */
public class NightlyRestartReceiver extends BroadcastReceiver {
    static final String ACTION = "au.net.dorledor.cinemasign.NIGHTLY_RESTART";
    static final String RESTART_TIME = "04:00";

    @Override
    public final void onReceive(Context context, Intent intent) {
        reschedule(context);
        if (!AppSettings.isNightlyRestart(context)) return;
        if (DisplayScheduleReceiver.isInScheduledOffWindow(context)) {
            AppSettings.putBootBoolean(context, "NightlyRestartPending", true);
            Log.i("CinemaSignSchedule", "Nightly restart deferred until the display turns on");
            return;
        }
        Intent service = new Intent(context, BootLaunchService.class);
        service.putExtra("reason", "nightly restart");
        service.putExtra("restart_application", true);
        try {
            UiUtils.startForegroundIntent(context, service);
        } catch (RuntimeException error) {
            Log.w("CinemaSignSchedule", "Could not start the nightly restart", error);
        }
    }

    public static void scheduleNightlyRestart(Context context) {
        reschedule(context);
    }

    // Boot preferences are read, so this works before unlock. An unset clock arms nothing; the
    // clock change that sets it calls back here.
    public static void reschedule(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        Intent intent = new Intent(context, NightlyRestartReceiver.class).setAction(ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2201, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
        if (!AppSettings.isNightlyRestart(context) || Calendar.getInstance().get(Calendar.YEAR) < 2024) return;
        DisplayScheduleReceiver.setExactAlarm(alarmManager, AlarmManager.RTC_WAKEUP,
                DisplayScheduleReceiver.nextOccurrenceMillis(context, RESTART_TIME), pendingIntent);
    }
}
