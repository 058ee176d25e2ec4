/*
 * Runs one of three self-rescheduling jobs, chosen by kind. Kind 0 refreshes an on-screen
 * identification badge every second. Kind 1 runs the activity's automatic trailer lookup every
 * hour. Any other kind keeps a recovery alarm armed every 30 seconds. The target is cast to
 * MainActivity for kinds 0 and 1 and to RecoveryAlarmScheduler otherwise, so kind and target must
 * match when the task is built. Each branch reposts this same instance, so one object drives its
 * own loop.
 */
package au.net.dorledor.cinemasign;

import android.app.AlarmManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MainActivityTask implements Runnable {
    public final int kind;
    public final Object target;

    @Override public final void run() {
        switch (kind) {
            case 0 -> {
                MainActivity activity = (MainActivity) target;
                // When the badge view is null, the task returns without reposting, which ends the
                // one-second loop.
                if (activity.screenIdView != null) {
                    String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
                    // The label is the player code, plus the trimmed location when that is
                    // non-empty. For example, code A1 with location "Foyer " gives "A1 - Foyer -
                    // <ip> - 14:03:07".
                    String screenLabel = activity.settings.getPlayerCode();
                    if (!activity.settings.getLocation().trim().isEmpty()) {
                        screenLabel += " - " + activity.settings.getLocation().trim();
                    }
                    activity.screenIdView.setText(
                            screenLabel
                                    + " - "
                                    + activity.localIpAddress()
                                    + " - "
                                    + time
                    );
                    // Measure the badge on one line at a fixed height.
                    activity.screenIdView.measure(
                            View.MeasureSpec.makeMeasureSpec(activity.screenIdOverlayWindow.getWidth(),
                                    View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(activity.dp(12),
                                    View.MeasureSpec.EXACTLY));
                    // Width is the measured text plus 4 dp, capped at the overlay width. Height is
                    // fixed at 12 dp and is at least one pixel.
                    int width = Math.min(activity.screenIdOverlayWindow.getWidth(),
                            activity.screenIdView.getMeasuredWidth() + activity.dp(4));
                    int height = Math.max(1, activity.dp(12));
                    String orientation = activity.settings.screenOrientation();
                    boolean posterPlayback = activity.settings.getDisplayPosterOrTrailer().startsWith("Poster");
                    // The badge rotates only during poster playback whose orientation ends in "
                    // -90" or " +90". Trailer playback stays at 0.
                    int rotation =
                            (posterPlayback && orientation.endsWith(" -90")) ? -90
                                    : (posterPlayback && orientation.endsWith(" +90")) ? 90 : 0;
                    activity.screenIdView.setRotation(rotation);
                    int left, top;
                    // layout places the unrotated box, and rotation turns it about its centre, so
                    // these offsets put the rotated footprint one pixel inside a corner. Example:
                    // width 100, height 12, rotation -90. Then left = W-57 and top = 45, so the
                    // rotated strip covers x from W-13 to W-1 and y from 1 to 101, the top-right
                    // corner. Rotation +90 uses the bottom-left corner, and 0 uses the
                    // bottom-right.
                    if (rotation < 0) {
                        left = activity.screenIdOverlayWindow.getWidth() - 1 - (width + height) / 2;
                        top = 1 + (width - height) / 2;
                    } else if (rotation > 0) {
                        left = 1 + (height - width) / 2;
                        top = activity.screenIdOverlayWindow.getHeight() - 1 - (width + height) / 2;
                    } else {
                        left = activity.screenIdOverlayWindow.getWidth() - width - 1;
                        top = activity.screenIdOverlayWindow.getHeight() - height - 1;
                    }
                    activity.screenIdView.layout(left, top, left + width, top + height);

                    activity.handler.postDelayed(this, 1_000);
                }
            }

            case 1 -> {
                MainActivity activity = (MainActivity) target;
                activity.runAutomaticTrailerLookupIfDue();
                // The next lookup is posted 3,600,000 ms after this call returns.
                activity.handler.postDelayed(this, 60L * 60L * 1_000L);
            }

            default -> {
                RecoveryAlarmScheduler recovery = (RecoveryAlarmScheduler) target;
                try {
                    // The trigger is always 120 s ahead, while this branch repeats every 30 s.
                    // Re-setting with the same PendingIntent replaces the earlier alarm, so the
                    // alarm fires only if these runs stop for about two minutes.
                    long trigger = SystemClock.elapsedRealtime() + 120_000L;
                    // Below API 31 exact alarms are set without a check. From API 31,
                    // canScheduleExactAlarms decides between the exact and the inexact call.
                    if (Build.VERSION.SDK_INT < 31
                            || recovery.alarmManager.canScheduleExactAlarms()) {
                        recovery.alarmManager.setExactAndAllowWhileIdle(
                                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                trigger, recovery.recoverIntent);
                    } else {
                        // Exact alarms are not permitted, so fall back to an inexact one.
                        recovery.alarmManager.setAndAllowWhileIdle(
                                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                trigger, recovery.recoverIntent
                        );
                    }
                } catch (RuntimeException error) {
                    // The failure is logged and not rethrown, so the 30-second repost below still
                    // happens and the alarm is tried again.
                    Log.w("CinemaSignRecovery", "Could not arm player recovery", error);
                }
                recovery.mainHandler.postDelayed(this, 30_000L);
            }
        }
    }

    public MainActivityTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
