/*
 * Self-rescheduling runnable: kind POSTER_CHANGE runs the payload Runnable, then hands itself to
 * scheduleNextPosterChange; any other kind treats the payload as a FrameLayout board, re-renders
 * its session times and posts itself again after 60 seconds.
 */
package au.net.dorledor.cinemasign;

import android.widget.FrameLayout;

public final class ScheduledTask implements Runnable {

    public final int kind;

    static final int POSTER_CHANGE = 0;

    public final Object payload;

    public final MainActivity activity;

    public ScheduledTask(MainActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.activity = activity;
    }

	@Override
	final public void run() {
		switch (this.kind) {
		case POSTER_CHANGE: {
			((Runnable)this.payload).run();
			this.activity.scheduleNextPosterChange(this);
		}
		break;
		default: {
			// Re-render the session times every minute.
			FrameLayout board = (FrameLayout) this.payload;
			activity.renderSessionTimes(board);
			activity.handler.postDelayed(this, 60_000L);
		}
		break;
		}
	}
}
