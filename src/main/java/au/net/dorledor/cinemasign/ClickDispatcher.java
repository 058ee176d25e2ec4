package au.net.dorledor.cinemasign;

import android.view.View;

/**
 * Forwards clicks to MainActivity by kind. Kinds 0 and 1 show terms acceptance (kind 0 only while
 * the terms are not accepted), and any other kind runs acceptTerms.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public ClickDispatcher(MainActivity owner, int kind) {
        this.kind = kind;
        this.activity = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                MainActivity.skipSplash(activity, view);
                return;
            case 1:
                MainActivity.declineTerms(activity, view);
                return;
            default:
                MainActivity.acceptTerms(activity, view);
        }
    }
}
