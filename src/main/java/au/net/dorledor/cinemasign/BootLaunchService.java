/*
 * Runs a foreground service that turns one start request into a timed sequence of main-thread
 * posts. onStartCommand reads the reason, restart, sleep and schedule extras and shows an ongoing
 * alarm-category notification. It then posts a ServiceActivityLauncher at one second. When sleep
 * is requested it posts a BootServiceTask of mode 0 at three seconds; otherwise it posts a second
 * launcher at fifteen seconds. A BootServiceTask of mode 1 follows at thirty seconds in every
 * case.
 */
package au.net.dorledor.cinemasign;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

public class BootLaunchService extends Service {
    public static final int NO_FLAGS = 0;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields empty strings and false flags, so the sequence still runs with
        // defaults.
        final String reason = intent == null ? "" : intent.getStringExtra("reason");
        final boolean restartApplication = intent != null
            && intent.getBooleanExtra("restart_application", false);
        final boolean sleepAfterLaunch = intent != null
            && intent.getBooleanExtra("sleep_after_launch", false);
        final String scheduleState = intent == null ? "" : intent.getStringExtra("schedule_state");
        final boolean deferredRestart = intent != null
            && intent.getBooleanExtra("deferred_restart", false);
        Log.i("CinemaSignBoot", "Boot launch service started: " + reason);
        Notification.Builder notificationBuilder;
        // Notification channels exist only from API 26; older releases build the notification
        // without one.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = UiUtils.bootNotificationChannel();
            NotificationManager manager =
                getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
            notificationBuilder = UiUtils.bootNotificationBuilder(this);
        } else {
            notificationBuilder = new Notification.Builder(this);
        }
        Intent contentIntent = StartCinemaSignAtBootReceiver.launchIntent(this);
        // Both notification intents set the restart extras to false, overriding whatever
        // launchIntent put there.
        contentIntent.putExtra("restart_application", false);
        contentIntent.putExtra("deferred_nightly_restart", false);
        // Request codes 1 and 2 keep the two PendingIntents distinct; with one shared code the
        // equal intents would resolve to a single PendingIntent.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 1,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent fullScreenIntent = StartCinemaSignAtBootReceiver.launchIntent(this);
        fullScreenIntent.putExtra("restart_application", false);
        fullScreenIntent.putExtra("deferred_nightly_restart", false);
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this, 2,
            fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification =
            notificationBuilder.setSmallIcon(R.drawable.ic_cinema_sign_launcher)
                .setContentTitle("Cinema Sign").setContentText("Starting display")
                .setCategory(Notification.CATEGORY_ALARM)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(contentPendingIntent)
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .setOngoing(true).build();
        startForeground(3001, notification);
        mainHandler.postDelayed(new ServiceActivityLauncher(this,
            restartApplication, scheduleState, deferredRestart, 1000L), 1000L);
        if (sleepAfterLaunch) {
            mainHandler.postDelayed(new BootServiceTask(this, 0), 3000L);
        } else {
            // The fifteen-second launcher always passes false for restart and deferred restart, so
            // only the first launch carries those flags.
            mainHandler.postDelayed(new ServiceActivityLauncher(this, false,
                scheduleState, false, 15000L), 15000L);
        }
        mainHandler.postDelayed(new BootServiceTask(this, 1), 30000L);
        // Not sticky: if the process is killed, the service is not recreated and the posted tasks
        // are lost.
        return START_NOT_STICKY;
    }
}
