package au.net.dorledor.cinemasign;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

// Runs the end action exactly once: when the view's animation ends or is cancelled, cancelling the
// posted fallback copy of the action on the activity's handler.
public final class AnimationEndRunner extends AnimatorListenerAdapter {
    public final Runnable endAction;
    public final View view;
    public final MainActivity activity;
    public boolean done;

    public AnimationEndRunner(MainActivity activity, UiTask action, View view) {
        endAction = action;
        this.view = view;
        this.activity = activity;
    }

    public final void runEndAction() {
        // The end and cancel callbacks can both fire, and the flag makes the second one a no-op.
        if(done) return;
        done = true;
        // Cancels the posted fallback so the action cannot run a second time.
        activity.handler.removeCallbacks(endAction);
        // Detaches this listener so later animations on the same view do not call it.
        view.animate().setListener(null);
        endAction.run();
    }

    @Override
    public final void onAnimationCancel(Animator animation) { runEndAction(); }
    @Override
    public final void onAnimationEnd(Animator animation) { runEndAction(); }
}
