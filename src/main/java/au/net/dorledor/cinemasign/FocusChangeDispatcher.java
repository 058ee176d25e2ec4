package au.net.dorledor.cinemasign;

import android.view.View;

/**
 * Forwards focus changes to MainActivity by kind. Kinds 0 and 1 have their own handlers, and any
 * other kind goes to styleFieldFocus.
 */
public final class FocusChangeDispatcher implements View.OnFocusChangeListener {
    public final MainActivity activity;
    public final int kind;

    public FocusChangeDispatcher(MainActivity owner, int kind) {
        this.kind = kind;
        this.activity = owner;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (kind) {
            case 0:
                MainActivity.stylePrimaryButton(activity, view, hasFocus);
                return;
            case 1:
                MainActivity.styleChoiceFocus(activity, view, hasFocus);
                return;
            default:
                MainActivity.styleFieldFocus(activity, view, hasFocus);
        }
    }
}
