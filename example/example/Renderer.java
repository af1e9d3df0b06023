/*
 * Renderer stands in for WebView's page loading so that the WebViewClient callbacks fire on the
 * main looper. Data loads post onPageFinished at once; url loads fetch the url on a new thread and
 * post onPageFinished or onReceivedError back to the main looper. Both record the WebView in
 * lastWebView, so code that knows no view can still reach it. The posted callbacks only run when
 * the main looper is idled, as Device does.
 */
package example;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The device's part of a WebView under Robolectric, which renders nothing: a page given as data
 * finishes loading at once; a page at a url is fetched, then finishes loading, or fails as a
 * renderer reports a failed main frame. Scripts don't run: what a page would call on a JavaScript
 * interface is called on it directly.
 */
@Implements(WebView.class)
public class Renderer extends ShadowWebView {

    // The WebView that loaded last
    public static WebView lastWebView = null;

    @RealObject
    private WebView realWebView;

    /**
     * Created with the main looper, so every client callback runs on the main thread, where
     * WebViewClient callbacks are expected.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    @Implementation
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // The shadow's own record of the loaded data is kept by calling super before the posted
        // callback.
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        lastWebView = realWebView;
        final String url = baseUrl == null ? "about:blank" : baseUrl;
        // Posted rather than called directly, so the caller finishes its own setup before the page
        // is reported finished.
        mainHandler.post(new Runnable() {
            public void run() {
                client().onPageFinished(realWebView, url);
            }
        });
    }

    @Override
    @Implementation
    public void loadUrl(final String url) {
        super.loadUrl(url);
        lastWebView = realWebView;
        // The fetch runs on its own thread so a slow or unreachable url does not block the main
        // looper that Device is running.
        new Thread(new Runnable() {
            public void run() {
                String error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    int code = connection.getResponseCode();
                    // For codes of 400 and above getInputStream throws, so the failure text is the
                    // exception's, such as a FileNotFoundException for a 404, not "HTTP 404"; only
                    // other non-200 codes give "HTTP code".
                    connection.getInputStream().close();
                    if (code != 200) {
                        error = "HTTP " + code;
                    }
                } catch (Exception e) {
                    error = e.toString();
                }
                final String failure = error;
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (failure == null) {
                            client().onPageFinished(realWebView, url);
                        } else {
                            // Every failure, network error or HTTP status alike, is reported with
                            // the same error code and the text gathered above.
                            client().onReceivedError(realWebView, WebViewClient.ERROR_FILE_NOT_FOUND, failure, url);
                        }
                    }
                });
            }
        }).start();
    }

    private WebViewClient client() {
        WebViewClient client = getWebViewClient();
        // When no client is set a default WebViewClient is used, so the callbacks still run but do
        // nothing.
        return client != null ? client : new WebViewClient();
    }
}
