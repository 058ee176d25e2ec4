/*
 * Waits until a due time and then advances trailer playback, polling in steps of at most 250 ms.
 * The generation captured when the task was built is checked on every run, so a task from an
 * earlier playback sequence exits without doing anything.
 */
package au.net.dorledor.cinemasign;

import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class TrailerAdvanceTask implements Runnable {
    public final int generation;
    public final long dueTime;
    public final FrameLayout primaryFrame, secondaryFrame;
    public final TextView statusView;
    public final MainActivity activity;

    public TrailerAdvanceTask(MainActivity activity, int generation, long dueTime,
                              FrameLayout primaryFrame, FrameLayout secondaryFrame, TextView status) {
        this.activity = activity;
        this.generation = generation;
        this.dueTime = dueTime;
        this.primaryFrame = primaryFrame;
        this.secondaryFrame = secondaryFrame;
        this.statusView = status;
    }

    @Override public final void run() {
        if (generation != activity.trailerPlaybackGeneration) return;
        // dueTime must use the same clock the settings select here: synchronized video time or
        // elapsed realtime.
        long now = activity.settings.isPlaybackSynchronized()
                ? activity.synchronizedVideoNowMillis() : SystemClock.elapsedRealtime();
        if (now >= dueTime) {
            activity.playNextTrailer(primaryFrame, secondaryFrame, statusView);
        } else {
            // The wait is the remaining time clamped to 1–250 ms; for example, 900 ms left waits
            // 250 ms, and 40 ms left waits 40 ms.
            activity.handler.postDelayed(this, Math.min(250L, Math.max(1L, dueTime - now)));
        }
    }
}
