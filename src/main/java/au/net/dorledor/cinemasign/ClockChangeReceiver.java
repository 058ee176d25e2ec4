/*
 * Reacts to clock or time zone broadcasts by storing the current zone when it is set, then
 * rerunning the display schedule and the nightly restart schedule against the new time.
 */
package au.net.dorledor.cinemasign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.TimeZone;

public class ClockChangeReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent == null ? "unknown" : intent.getAction();
        Log.i("CinemaSignSchedule", "Clock change received: " + action);
        String timeZoneId = TimeZone.getDefault().getID();
        if (!AppSettings.isUnsetTimeZone(timeZoneId)) {
            AppSettings.putBootString(context, "LastValidTimeZone", timeZoneId);
        }
        DisplayScheduleReceiver.reapplySchedule(context);
        NightlyRestartReceiver.reschedule(context);
    }
}
