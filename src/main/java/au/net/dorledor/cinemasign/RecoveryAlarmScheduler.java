/*
 * At construction, gets the AlarmManager service, a Handler on the main looper and a
 * MainActivityTask created with mode 2. It also builds a PendingIntent that starts the
 * StartCinemaSignAtBootReceiver launch intent with the RECOVER_PLAYER action.
 */
package au.net.dorledor.cinemasign;

import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public final class RecoveryAlarmScheduler {
    public final AlarmManager alarmManager;
    public final PendingIntent recoverIntent;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final MainActivityTask recoverTask = new MainActivityTask(this, 2);

    public RecoveryAlarmScheduler(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent recoverLaunch = StartCinemaSignAtBootReceiver.launchIntent(context);
        recoverLaunch.setAction("au.net.dorledor.cinemasign.RECOVER_PLAYER");
        ActivityOptions launchOptions = ActivityOptions.makeBasic();
        // The background-start mode exists only from API 35, so older versions get plain basic
        // options.
        if (Build.VERSION.SDK_INT >= 35) {
            BackgroundLaunchOptions.allowBackgroundStart(launchOptions);
        }
        // Request code 2010 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras. FLAG_IMMUTABLE stops holders from altering it.
        recoverIntent = PendingIntent.getActivity(
                context, 2010, recoverLaunch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, launchOptions.toBundle());
    }
}
