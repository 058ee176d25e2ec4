package au.net.dorledor.cinemasign;

import android.widget.ScrollView;

// Mode 0 requests focus on the scroll view; any other mode hands it to
// MainActivity.
public final class ScrollViewTask implements Runnable {
    public final int mode;
    public final ScrollView scrollView;

    public ScrollViewTask(ScrollView scrollView, int mode) {
        this.mode = mode;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // Mode is fixed at construction; every value other than 0, negatives included, takes the
        // scroll path.
        switch (mode) {
            case 0:
                scrollView.requestFocus();
                return;
            default:
                MainActivity.scrollToBottom(scrollView);
                return;
        }
    }
}
