/*
 * Builds the launch intent from StartCinemaSignAtBootReceiver, adds the restart, schedule-state
 * and deferred-restart extras, and starts the activity from the service's context.
 */
package au.net.dorledor.cinemasign;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

// Starts the main activity from BootLaunchService with the restart and schedule extras and logs
// whether the launch request succeeded.
public final class ServiceActivityLauncher implements Runnable {
    public final BootLaunchService service;
    public final boolean restartApp;
    public final String displayState;
    public final boolean deferredRestart;
    /**
     * Used only in the log messages, to report how long the launch took.
     */
    public final long elapsedMs;

    public ServiceActivityLauncher(BootLaunchService service, boolean restartApp,
                            String displayState, boolean deferredRestart, long elapsedMs) {
        this.service = service;
        this.restartApp = restartApp;
        this.displayState = displayState;
        this.deferredRestart = deferredRestart;
        this.elapsedMs = elapsedMs;
    }

    @Override
    public final void run() {
        Context context = service;
        try {
            Intent intent = StartCinemaSignAtBootReceiver.launchIntent(context);
            intent.putExtra("restart_application", restartApp);
            // The schedule-state extra is added only when non-empty, so the receiving activity
            // sees it as absent rather than blank.
            if (displayState != null && !displayState.isEmpty()) {
                intent.putExtra("display_schedule_state", displayState);
            }
            intent.putExtra("deferred_nightly_restart", deferredRestart);
            context.startActivity(intent);
            Log.i("CinemaSignBoot", "Service activity launch requested after " + elapsedMs + "ms");
        } catch (RuntimeException exc) {
            Log.w("CinemaSignBoot", "Service activity launch failed after " + elapsedMs + "ms", exc);
        }
    }
}
