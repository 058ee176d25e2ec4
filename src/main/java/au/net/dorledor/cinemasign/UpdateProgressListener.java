/*
 * Passes update-download status lines to the activity's log display and progress fractions to a
 * progress bar.
 */
package au.net.dorledor.cinemasign;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class UpdateProgressListener implements DownloadListener {
    public final TextView logView;
    public final StringBuilder logBuffer;
    public final ProgressBar progressBar;
    public final MainActivity activity;

    public UpdateProgressListener(MainActivity activity, TextView logView,
                                  StringBuilder logBuffer, ProgressBar progressBar) {
        this.activity = activity; this.logView = logView;
        this.logBuffer = logBuffer; this.progressBar = progressBar;
    }

    @Override public final void reportStatus(String line) {
        activity.recordUpdateLog(logView, logBuffer, line);
    }

    @Override public final void reportProgress(double value) {
        // Progress is posted to the activity's handler, so the bar is updated on that handler's
        // thread. A null bar drops progress reports, and 0.5 becomes 50.
        if (progressBar != null) activity.handler.post(new ProgressUpdateTask(progressBar, value));
    }
}
