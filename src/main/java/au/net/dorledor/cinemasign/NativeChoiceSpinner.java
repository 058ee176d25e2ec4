/*
 * A Spinner whose click opens the activity's own choice dialog with the stored values instead of
 * the platform popup. Returning true reports the click as handled.
 */
package au.net.dorledor.cinemasign;

import android.content.Context;
import android.widget.Spinner;

public final class NativeChoiceSpinner extends Spinner {
    public final String[] values;
    public final MainActivity activity;

    public NativeChoiceSpinner(MainActivity activity, Context context, String[] values) {
        super(context);
        this.activity = activity; this.values = values;
    }

    @Override public final boolean performClick() {
        activity.showNativeChoiceDialog(this, values);
        return true;
    }
}
