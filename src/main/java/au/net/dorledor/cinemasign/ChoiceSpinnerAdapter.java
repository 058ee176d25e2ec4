/*
 * Adapts a fixed array of choice strings for a Spinner: the adapter keeps the raw strings as its
 * items, while each row shows the activity's friendly label. Both the closed view and the
 * drop-down rows are relabelled the same way and then styled by the activity.
 */
package au.net.dorledor.cinemasign;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public final class ChoiceSpinnerAdapter extends ArrayAdapter<String> {
    public final MainActivity activity;

    public ChoiceSpinnerAdapter(MainActivity activity, Context context, String[] choices) {
        super(context, android.R.layout.simple_spinner_item, choices);
        this.activity = activity;
    }

    @Override public final View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The text is replaced only when the inflated view is a TextView, which
        // simple_spinner_item is, so getSelectedItem still returns the raw choice.
        if (view instanceof TextView) {
            ((TextView) view).setText(activity.friendlyChoiceLabel(getItem(position)));
        }
        // The flag is true for the closed spinner view and false for drop-down rows, so the
        // activity can style the two differently.
        activity.styleSpinnerText(view, true);
        return view;
    }

    @Override public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        if (view instanceof TextView) {
            ((TextView) view).setText(activity.friendlyChoiceLabel(getItem(position)));
        }
        activity.styleSpinnerText(view, false);
        return view;
    }
}
