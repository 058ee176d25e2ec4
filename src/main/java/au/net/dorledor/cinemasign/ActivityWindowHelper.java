/*
 * Static helpers that enable a MainActivity's turn-screen-on and show-when-locked window
 * behaviour.
 */
package au.net.dorledor.cinemasign;

public abstract class ActivityWindowHelper {
    public static void enableTurnScreenOn(MainActivity activity) {
        activity.setTurnScreenOn(true);
    }

    public static void enableShowWhenLocked(MainActivity activity) {
        activity.setShowWhenLocked(true);
    }
}
