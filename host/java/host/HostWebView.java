package host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's WebView: Robolectric has no browser, so the host plays the page. Every page load and
 * every script the app evaluates is printed, and the script's callback is answered as a WebView
 * would, later on the main thread.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // super keeps the URL, which the host's screen listing prints for the WebView.
        super.loadUrl(url);
        AppHost.print("page loads " + url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        AppHost.print("page <- " + script);
        if (callback != null) {
            // Posted rather than called, so the callback runs after this returns, once the main
            // looper next runs; "null" is the answer for a script with no value.
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("null"));
        }
    }
}
