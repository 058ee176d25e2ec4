/*
 * Refreshes a WebView for as long as it stays attached. It does a full reload at the live-page
 * interval when a reload was requested and that interval is positive, and otherwise pushes display
 * data every 30 s.
 */
package au.net.dorledor.cinemasign;

import android.webkit.WebView;

public final class WebViewReloadTask implements Runnable {
    public final WebView webView;
    public final boolean reloadRequested;
    public final MainActivity activity;

    public WebViewReloadTask(MainActivity activity, WebView webView, boolean reloadRequested) {
        this.activity = activity; this.webView = webView; this.reloadRequested = reloadRequested;
    }

    @Override public final void run() {
        if (webView.getParent() == null) return;
        if (reloadRequested && activity.settings.getLivePageRefreshSeconds() > 0) webView.reload();
        else activity.pushDisplayModuleData(webView);
        // The delay is never under 5 s; for example, a 2-second setting runs every 5 s, and 60
        // runs every 60,000 ms.
        long delay = reloadRequested && activity.settings.getLivePageRefreshSeconds() > 0 ? activity.settings.getLivePageRefreshSeconds() * 1_000L : 30_000L;
        activity.handler.postDelayed(this, Math.max(5_000L, delay));
    }
}
