package au.net.dorledor.cinemasign;

import android.content.Context;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

// TextView that sets its text to the largest sp size in [minTextSize, maxTextSize] whose layout
// fits inside the padded view and within the maximum line count. Refitted whenever the size or
// text changes.
public final class AutoSizeTextView extends TextView {
    public int minTextSize;
    public int maxTextSize;

    public AutoSizeTextView(Context context) {
        super(context);
    }

    // Binary search over the sp range using the current laid-out size of the view.
    public static void fitTextToBounds(AutoSizeTextView view) {
        // Measures inside the padding, because the text can only use that area.
        int maxWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        int maxHeight = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        // Before layout the size is zero, and nothing is changed then; the posted refit after
        // onSizeChanged tries again.
        if(maxWidth > 0 && maxHeight > 0 && view.getText() != null) {
            // scaledDensity converts sp to pixels; at a density of 2, a 20 sp candidate is
            // measured at 40 px.
            float density = view.getResources().getDisplayMetrics().scaledDensity;
            int minSize = view.minTextSize;
            int maxSize = view.maxTextSize;
            // If even minTextSize does not fit, the search ends with this value, so the text never
            // goes below the minimum.
            int bestSize = minSize;
            TextPaint paint = new TextPaint(view.getPaint());
            // This relies on larger sizes never fitting better. For a range of 10..40 the first
            // probe is 25.
            while(minSize <= maxSize) {
                int midSize = (minSize + maxSize)/2;
                paint.setTextSize(midSize * density);
                android.text.StaticLayout layout = new android.text.StaticLayout(
                        view.getText(), paint, maxWidth,
                        android.text.Layout.Alignment.ALIGN_CENTER,
                        view.getLineSpacingMultiplier(), view.getLineSpacingExtra(),
                        view.getIncludeFontPadding());
                if(layout.getHeight() > maxHeight || layout.getLineCount() > view.getMaxLines()) {
                    maxSize = midSize - 1;
                } else {
                    bestSize = midSize;
                    minSize = midSize + 1;
                }
            }
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, bestSize);
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        super.onSizeChanged(w, h, oldWidth, oldHeight);
        // Posted so the fit runs after layout, when getWidth and getHeight hold the new size.
        post(() -> fitTextToBounds(this));
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        post(() -> fitTextToBounds(this));
    }
}
