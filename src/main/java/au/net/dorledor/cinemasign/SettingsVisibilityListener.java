/*
 * Shows and hides rows of a settings form based on the selected display type and its trailer or
 * poster detail choice. On each selection it recomputes every row from the spinners' current
 * selections. It ignores the parent and position arguments, so the result is the same whichever
 * spinner fired. Directly controlled rows are set VISIBLE or GONE. The five pair rows are passed
 * afterwards to the activity's updatePairVisibility.
 */
package au.net.dorledor.cinemasign;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

public final class SettingsVisibilityListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;
    public final Spinner typeSpinner, posterDetailSpinner, trailerDetailSpinner;
    public final LinearLayout trailerDetailRow, posterImageRow, posterSizeRow,
            posterLayoutRow, detailRow, sessionTimesRow, sessionTimesSubRow,
            pairRowA, pairRowB, pairRowC, pairRowD, pairRowE;
    public final View sessionTimesHint;

    public SettingsVisibilityListener(MainActivity activity, Spinner typeSpinner, Spinner trailerDetailSpinner,
                                      Spinner posterDetailSpinner,
                                      LinearLayout trailerDetailRow, LinearLayout posterImageRow,
                                      LinearLayout posterSizeRow,
                                      LinearLayout posterLayoutRow,
                                      LinearLayout sessionTimesRow, LinearLayout sessionTimesSubRow,
                                      View sessionTimesHint, LinearLayout detailRow,
                                      LinearLayout pairRowA, LinearLayout pairRowB,
                                      LinearLayout pairRowC, LinearLayout pairRowD,
                                      LinearLayout pairRowE) {
        this.activity = activity; this.typeSpinner = typeSpinner;
        this.trailerDetailSpinner = trailerDetailSpinner;
        this.posterDetailSpinner = posterDetailSpinner; this.trailerDetailRow = trailerDetailRow;
        this.posterImageRow = posterImageRow;
        this.posterSizeRow = posterSizeRow; this.posterLayoutRow = posterLayoutRow;
        this.sessionTimesRow = sessionTimesRow;
        this.sessionTimesSubRow = sessionTimesSubRow;  this.sessionTimesHint = sessionTimesHint;
        this.detailRow = detailRow;
        this.pairRowA = pairRowA; this.pairRowB = pairRowB; this.pairRowC = pairRowC;
        this.pairRowD = pairRowD; this.pairRowE = pairRowE;
    }

    @Override public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Matching uses the raw item strings, so the type values must be exactly "Trailer" and
        // "Poster". typeSpinner must have a selection. A detail spinner is read only when its own
        // type is selected and the earlier conditions are false, through short-circuit evaluation.
        boolean trailer = "Trailer".equals(typeSpinner.getSelectedItem().toString());
        boolean poster = "Poster".equals(typeSpinner.getSelectedItem().toString());
        boolean sessionDisplay = activity.isSessionTimesDisplay(typeSpinner.getSelectedItem().toString());
        // The detail row shows for any session-times type, for Trailer with TrailerDetail1, and
        // for Poster whose detail starts with PosterDetail or equals PosterLandscape. For example,
        // Poster with PosterLandscape shows it, and Trailer with any other detail hides it.
        boolean needsDetail = sessionDisplay
                || (trailer && "TrailerDetail1".equals(trailerDetailSpinner.getSelectedItem().toString()))
                || (poster && posterDetailSpinner.getSelectedItem().toString().startsWith("PosterDetail"))
                || (poster && "PosterLandscape".equals(posterDetailSpinner.getSelectedItem().toString()));
        // A type that is neither "Trailer" nor "Poster" hides the trailer-detail row and all three
        // poster rows.
        trailerDetailRow.setVisibility(trailer ? View.VISIBLE : View.GONE);
        posterImageRow.setVisibility(poster ? View.VISIBLE : View.GONE);
        posterSizeRow.setVisibility(poster ? View.VISIBLE : View.GONE);
        posterLayoutRow.setVisibility(poster ? View.VISIBLE : View.GONE);
        // The session-times row, its sub-row and its hint share one flag, so they always appear or
        // vanish together.
        sessionTimesRow.setVisibility(sessionDisplay ? View.VISIBLE : View.GONE);
        sessionTimesSubRow.setVisibility(sessionDisplay ? View.VISIBLE : View.GONE);
        sessionTimesHint.setVisibility(sessionDisplay ? View.VISIBLE : View.GONE);
        detailRow.setVisibility(needsDetail ? View.VISIBLE : View.GONE);
        // This listener does not set the pair rows itself; each one is handed separately to the
        // activity after the direct rows are updated.
        activity.updatePairVisibility(pairRowA);
        activity.updatePairVisibility(pairRowB);
        activity.updatePairVisibility(pairRowC);
        activity.updatePairVisibility(pairRowD);
        activity.updatePairVisibility(pairRowE);
    }

    /**
     * When nothing is selected, every row keeps its current visibility.
     */
    @Override public final void onNothingSelected(AdapterView<?> parent) {}
}
