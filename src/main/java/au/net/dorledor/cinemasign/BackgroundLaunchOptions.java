package au.net.dorledor.cinemasign;

import android.app.ActivityOptions;

/**
 * Allows the creator of a pending intent to start its activity from the
 * background. Only called on API 35 and later.
 */
public abstract class BackgroundLaunchOptions {
    /**
     * Callers must check SDK_INT first, because this method and constant are missing before API
     * 35.
     */
    public static void allowBackgroundStart(ActivityOptions options) {
        options.setPendingIntentCreatorBackgroundActivityStartMode(
                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
    }
}
