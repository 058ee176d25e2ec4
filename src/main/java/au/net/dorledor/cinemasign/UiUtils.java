package au.net.dorledor.cinemasign;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Thin wrappers around platform calls introduced in API 26.
 */
public abstract class UiUtils {

    /**
     * The channel ID must match the one used in bootNotificationBuilder, or notifications built
     * there have no channel.
     */
    public static NotificationChannel bootNotificationChannel() {
        return new NotificationChannel("cinema_sign_boot_launch", "Cinema Sign startup", NotificationManager.IMPORTANCE_HIGH);
    }

    public static Notification.Builder bootNotificationBuilder(Context context) {
        return new Notification.Builder(context, "cinema_sign_boot_launch");
    }

    /**
     * A service started this way must call startForeground soon after it starts, or the platform
     * stops it.
     */
    public static void startForegroundIntent(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    // Seeks to the closest frame rather than a sync frame.
    public static void seekMediaPlayer(MediaPlayer mediaPlayer, long offsetMs) {
        // SEEK_CLOSEST can be slower than a sync-frame seek but lands on the exact offset.
        mediaPlayer.seekTo(offsetMs, MediaPlayer.SEEK_CLOSEST);
    }

    // Enables uniform auto-size text between the given sp sizes in 1 sp steps.
    public static void applyUniformTextSize(TextView textView, int minSizeSP, int maxSizeSP) {
        // The step of 1 lets every whole sp size between the bounds be chosen.
        textView.setAutoSizeTextTypeUniformWithConfiguration(
                minSizeSP,
                maxSizeSP,
                1,
                TypedValue.COMPLEX_UNIT_SP);
    }
}
