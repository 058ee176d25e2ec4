/*
 * Handles boot, locked boot, quick power-on and package-replaced broadcasts. It reschedules the
 * nightly restart and the display schedule, then, unless auto-start is off, launches the main
 * activity three separate ways: a boot launch service, an immediate startActivity, and an alarm
 * that starts the activity again about ten seconds later. Failures of the first two launches are
 * logged and do not stop the rest. All launches use the same intent from launchIntent.
 */
package au.net.dorledor.cinemasign;

import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

public class StartCinemaSignAtBootReceiver extends BroadcastReceiver {
    static final String TAG = "CinemaSignBoot";
    private static final int DELAYED_BOOT_LAUNCH_REQUEST = 2001;

    @Override public void onReceive(Context context, Intent intent) {
        // The action is read before the startup check only so that it can be logged.
        String action = intent == null ? "" : intent.getAction();
        if (!isStartupAction(intent)) {
            Log.i(TAG, "Ignoring startup action: " + action);
            return;
        }
        // After this app's package is replaced, cached APK files are cleared and upgrade progress
        // is saved as Installed at 100, before the normal start-up steps.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            TicketingProviderAdapters.clearApkCaches(context);
            TicketingProviderAdapters.saveUpgradeProgress(
                    context, "Installed", "Cinema Sign 4.0.2610081114 was installed successfully and restarted.", 100);
        }
        // These schedules are refreshed for every startup action, even when auto-start is off,
        // because they run before that check.
        NightlyRestartReceiver.scheduleNightlyRestart(context);
        DisplayScheduleReceiver.refreshSchedule(context);
        // The device-protected BootPreferences store is used when it holds the key, because it can
        // be read before first unlock, for example on LOCKED_BOOT_COMPLETED. Otherwise the normal
        // app preferences are used. If the key is absent there too, auto-start defaults to on.
        SharedPreferences bootSettings = AppSettings.deviceProtectedContext(context)
                .getSharedPreferences("BootPreferences", Context.MODE_PRIVATE);
        SharedPreferences preferences = bootSettings.contains("AutoStartOnBoot")
                ? bootSettings
                : context.getApplicationContext().getSharedPreferences(
                "CinemaSignPreferences", Context.MODE_PRIVATE);
        if (!preferences.getBoolean("AutoStartOnBoot", true)) {
            Log.i(TAG, "Auto-start disabled for action: " + action); return;
        }
        Log.i(TAG, "Auto-start received: " + action);
        startLaunchService(context, action);
        Intent launch = launchIntent(context);
        try {
            context.startActivity(launch);
            Log.i(TAG, "Immediate activity launch requested");
        } catch (RuntimeException error) {
            Log.w(TAG, "Immediate activity launch failed", error);
        }
        // The delayed launch is scheduled even after a successful immediate launch.
        scheduleDelayedLaunch(context, launch);
    }

    private boolean isStartupAction(Intent intent) {
        if (intent == null) return false;
        String action = intent.getAction();
        // The two quick power-on strings are vendor actions with no Intent constants, so they are
        // matched literally.
        return Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)
                || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action);
    }

    private Bundle activityLaunchOptions() {
        ActivityOptions options = ActivityOptions.makeBasic();
        // From API 35, the options go through BackgroundLaunchOptions.allowBackgroundStart before
        // being bundled for the PendingIntent.
        if (Build.VERSION.SDK_INT >= 35) {
            BackgroundLaunchOptions.allowBackgroundStart(options);
        }
        return options.toBundle();
    }

    private void scheduleDelayedLaunch(Context context, Intent launch) {
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across
        // broadcasts, and setting an alarm with it replaces any earlier one, so only one delayed
        // launch is pending.
        PendingIntent pi = PendingIntent.getActivity(context, DELAYED_BOOT_LAUNCH_REQUEST,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
                activityLaunchOptions());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // set is inexact, so the launch may come some time after the 10-second mark.
            // ELAPSED_REALTIME_WAKEUP also wakes a sleeping device.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 10_000L, pi);
            Log.i(TAG, "Delayed activity launch scheduled");
        }
    }

    private void startLaunchService(Context context, String action) {
        Intent service = new Intent(context, BootLaunchService.class);
        service.putExtra("reason", action);
        service.setComponent(new ComponentName(context, BootLaunchService.class));
        try {
            // From API 26, background services must be started as foreground services, which is
            // done through UiUtils. Any RuntimeException is logged, and the boot flow continues.
            if (Build.VERSION.SDK_INT >= 26) UiUtils.startForegroundIntent(context, service);
            else context.startService(service);
            Log.i(TAG, "Boot launch service requested");
        } catch (RuntimeException error) {
            Log.w(TAG, "Boot launch service failed", error);
        }
    }

    /**
     * NEW_TASK is required when starting from a receiver context. SINGLE_TOP reuses an instance
     * already at the top, and the leanback launcher category matches a TV launcher entry.
     */
    public static Intent launchIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }
}
