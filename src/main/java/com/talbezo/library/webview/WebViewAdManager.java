/*
 * Builds a VideoEnabledWebView for an ad that has html or a valid url, attaches a WebViewInterface
 * bridge to it, and turns the WebView client's callbacks into a single LoadingOutcome report.
 * requestAd creates the outcome before anything else, so the callbacks and finish() all act on
 * that one object. A load that finishes with no main-frame error passes the view and bridge to
 * Talbezo.saveWebViewCurrentState under the ad's requestId and reports code 1. Any failure reports
 * code 4. showAd does nothing here, and finish() cancels the pending outcome.
 */
package com.talbezo.library.webview;

import android.content.Context;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talbezo.library.Ad;
import com.talbezo.library.AdManager;
import com.talbezo.library.LoadingOutcome;
import com.talbezo.library.Talbezo;

/**
 * Loads an HTML ad (type 3), its html or the page at its url, in a VideoEnabledWebView with the
 * WebViewInterface bridge. Only the first outcome is reported. AdActivity shows the ad.
 */
public class WebViewAdManager implements AdManager {

    private static final String TAG = "WebViewAdManager";

    /**
     * Set by each requestAd and null until then, which is why finish() checks it before
     * cancelling.
     */
    private LoadingOutcome outcome = null;
    /**
     * Set by either error callback. WebView still calls onPageFinished after a failed load, so
     * this flag keeps a failed page from also being reported as loaded.
     */
    private boolean pageFailed = false;

    @Override
    public void requestAd(Context context, final Ad ad, AdLoadingListener listener) {
        outcome = new LoadingOutcome(TAG, ad, listener);

        // Inline html is enough even without a url. Otherwise a url that URLUtil rejects, such as
        // one with no scheme, ends the request here before any WebView is made.
        if (ad.html == null && (ad.url == null || !URLUtil.isValidUrl(ad.url))) {
            outcome.report(4, "No valid html or url.");
            return;
        }

        final VideoEnabledWebView webView = new VideoEnabledWebView(context);
        final WebViewInterface webViewInterface = new WebViewInterface(context, ad);
        webView.addJavascriptInterface(webViewInterface, WebViewInterface.NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!pageFailed) {
                    Talbezo.saveWebViewCurrentState(webView, webViewInterface, ad.requestId);
                    outcome.report(1, "HTML ad loaded.");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                pageFailed = true;
                outcome.report(4, "HTML ad's page failed: " + description);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only an HTTP error on the main document fails the ad; a failing subresource such
                // as an image is ignored.
                if (request.isForMainFrame()) {
                    pageFailed = true;
                    outcome.report(4, "HTML ad's page failed: " + errorResponse.getStatusCode());
                }
            }
        });

        if (ad.html != null) {
            // ad.url is the base URL, so relative links in the html resolve against it; it may be
            // null when only html is given.
            webView.loadDataWithBaseURL(ad.url, ad.html, "text/html", "UTF-8", null);
        } else {
            webView.loadUrl(ad.url);
        }
    }

    @Override
    public void showAd() {
    }

    @Override
    public void finish() {
        if (outcome != null) {
            outcome.cancel();
        }
    }
}
