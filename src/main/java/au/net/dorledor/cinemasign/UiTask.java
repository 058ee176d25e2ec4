package au.net.dorledor.cinemasign;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * One Runnable for three main-thread actions selected by kind. view and arg are cast per kind, so
 * a mismatched pair throws ClassCastException only when run() executes.
 */
public final class UiTask implements Runnable {
    // mode 0: run() == appendUpdateLog(activity, logView, message)
    // mode 1: run() == finishPosterTransition(activity, panel, poster)
    // mode 2: run() == keepFieldVisible(activity, scrollView, field)
    public final int kind;
    public final MainActivity activity;
    public final View view;   // mode 0: TextView logView; mode 1: View panel; mode 2: ScrollView scrollView
    public final Object arg; // mode 0: String message; mode 1: FrameLayout poster; mode 2: View field

    public UiTask(MainActivity activity, View view, Object arg, int mode) {
        this.kind = mode;
        this.activity = activity;
        this.view = view;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                TextView logView = (TextView) view;
                String message = (String) arg;
                MainActivity.appendUpdateLog(activity, logView, message);
                return;
            }
            case 1: {
                FrameLayout poster = (FrameLayout) arg;
                MainActivity.finishPosterTransition(activity, view, poster);
                return;
            }
            // Every kind other than 0 or 1 lands here.
            default: {
                ScrollView scrollView = (ScrollView) view;
                View field = (View) arg;
                MainActivity.keepFieldVisible(activity, scrollView, field);
                return;
            }
        }
    }
}
