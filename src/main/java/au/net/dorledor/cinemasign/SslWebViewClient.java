/*
 * Sets a WebView's TLS error handling and link navigation from one flag, and hands the view back
 * to the activity after every page load. When the flag is true, certificate errors are passed with
 * proceed; when it is false, they cancel the load.
 */
package au.net.dorledor.cinemasign;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class SslWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public final boolean allowSslErrors;

    public SslWebViewClient(MainActivity activity, boolean allowSslErrors) {
        this.activity = activity; this.allowSslErrors = allowSslErrors;
    }

    // Navigation away from the loaded page is blocked unless SSL errors are allowed.
    @Override public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        return !allowSslErrors;
    }

    @Override public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (allowSslErrors) {
            handler.proceed();
        } else {
            handler.cancel();
        }
    }

    /**
     * This runs for every finished load, including reloads and allowed navigations, so display
     * data is pushed again each time.
     */
    @Override public final void onPageFinished(WebView view, String url) { activity.pushDisplayModuleData(view); }
}
