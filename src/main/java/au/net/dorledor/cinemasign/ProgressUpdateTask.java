/*
 * When run, sets a progress bar to a fraction times 100, truncated to int; for example, 0.437
 * becomes 43.
 */
package au.net.dorledor.cinemasign;

import android.widget.ProgressBar;

public final class ProgressUpdateTask implements Runnable {
    public final ProgressBar progressBar;
    public final double fraction;

    public ProgressUpdateTask(ProgressBar progressBar, double fraction) {
        this.progressBar = progressBar; this.fraction = fraction;
    }

    @Override public final void run() {
        progressBar.setProgress((int) (fraction * 100.0));
    }
}
