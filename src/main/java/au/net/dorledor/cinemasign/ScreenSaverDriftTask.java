/*
 * Moves a view to a random spot inside its container once a minute while scheduledDisplayOff is
 * set. It stops reposting once that flag clears or the view is detached.
 */
package au.net.dorledor.cinemasign;

import android.widget.FrameLayout;
import android.widget.LinearLayout;

public final class ScreenSaverDriftTask implements Runnable {
    public final LinearLayout movingView;
    public final FrameLayout container;
    public final MainActivity activity;

    public ScreenSaverDriftTask(MainActivity activity, LinearLayout movingView, FrameLayout container) {
        this.activity = activity; this.movingView = movingView; this.container = container;
    }

    @Override public final void run() {
        if (!activity.scheduledDisplayOff || movingView.getParent() == null) return;
        // The range is the free space, at least 1. For example, a container 1920 wide with a
        // 400-wide view gives left margins from 0 to 1519. A view at least as large as the
        // container always gets margin 0.
        int width = Math.max(1, container.getWidth() - movingView.getWidth());
        int height = Math.max(1, container.getHeight() - movingView.getHeight());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) movingView.getLayoutParams();
        params.leftMargin = (int) (Math.random() * width);
        params.topMargin = (int) (Math.random() * height);
        movingView.setLayoutParams(params);
        activity.handler.postDelayed(this, 60_000);
    }
}
