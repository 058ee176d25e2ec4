/*
 * Defers one trailer step so it can be posted as a Runnable. run switches on the mode fixed at
 * construction. It either forwards the captured generation and three views to a static
 * MainActivity method or, for the drift-corrector mode, plays the next trailer directly.
 */
package au.net.dorledor.cinemasign;

import android.widget.FrameLayout;
import android.widget.TextView;

public final class DelayedLayoutTask implements Runnable {
    // mode 0: run() == playNextTrailerIfCurrent(activity, generation, content, overlay, status)
    // mode 1: run() == showTrailerDetails(activity, generation, content, overlay, status)
    // mode 2: run() == hideTrailerLoadingLabel(activity, generation, content, overlay, status)
    // mode 3: run() == playNextTrailer(layout, overlayLayout, label) if generation current
    public final int kind;
    /**
     * A MainActivity for modes 0 to 2 and a TrailerDriftCorrector for every other mode; a
     * mismatched owner makes run throw ClassCastException.
     */
    public final Object owner;
    /**
     * Snapshot taken when the task is built; modes 0 to 2 pass it to MainActivity unchanged.
     */
    public final int generation;
    public final FrameLayout contentLayout;
    public final FrameLayout overlayLayout;
    public final TextView label;

    public DelayedLayoutTask(Object owner, int generation, FrameLayout layout,
                      FrameLayout overlayLayout, TextView statusLabel,
                      int mode) {
        this.kind = mode;
        this.owner = owner;
        this.generation = generation;
        this.contentLayout = layout;
        this.overlayLayout = overlayLayout;
        this.label = statusLabel;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.playNextTrailerIfCurrent((MainActivity) owner, generation,
                    contentLayout, overlayLayout,
                    label);
                return;
            case 1: {
                MainActivity activity = (MainActivity) owner;
                MainActivity.showTrailerDetails(activity, generation, contentLayout,
                    overlayLayout, label);
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) owner;
                MainActivity.hideTrailerLoadingLabel(activity, generation, contentLayout,
                    overlayLayout, label);
                return;
            }
            // Every mode other than 0, 1 and 2 lands here, not only 3, and reaches the activity
            // through the corrector's activity field.
            default: {
                TrailerDriftCorrector corrector =
                    (TrailerDriftCorrector) owner;
                MainActivity activity = corrector.activity;
                // Play only while the captured generation is still current.
                if (generation == activity.trailerPlaybackGeneration) {
                    activity.playNextTrailer(contentLayout, overlayLayout, label);
                }
                return;
            }
        }
    }
}
