package com.talbezo.library.webview;

import android.content.Context;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talbezo.library.Ad;
import com.talbezo.library.AdManager;
import com.talbezo.library.Talbezo;
import com.talbezo.library.utils.SdkLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Loads an HTML ad (type 3), its html or the page at its url, in a VideoEnabledWebView with the
 * WebViewInterface bridge. Only the first outcome is reported. AdActivity shows the ad.
 */
public class WebViewAdManager implements AdManager {

    private static final String TAG = "WebViewAdManager";

    private AdLoadingListener listener = null;
    private Ad ad = null;
    private Timer timeOutTimer = null;
    private boolean pageFailed = false;

    @Override
    public void requestAd(Context context, Ad ad, AdLoadingListener listener) {
        this.ad = ad;
        this.listener = listener;

        timeOutTimer = new Timer();
        timeOutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                notifyOutcome(3, "HTML ad's loading timed out after " + WebViewAdManager.this.ad.loadingTimeout + " milliseconds.");
            }
        }, ad.loadingTimeout);

        if (ad.html == null && (ad.url == null || !URLUtil.isValidUrl(ad.url))) {
            notifyOutcome(4, "No valid html or url.");
            return;
        }

        final VideoEnabledWebView webView = new VideoEnabledWebView(context);
        final WebViewInterface webViewInterface = new WebViewInterface(context, ad);
        webView.addJavascriptInterface(webViewInterface, WebViewInterface.NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!pageFailed) {
                    Talbezo.saveWebViewCurrentState(webView, webViewInterface, WebViewAdManager.this.ad.requestId);
                    notifyOutcome(1, "HTML ad loaded.");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                pageFailed = true;
                notifyOutcome(4, "HTML ad's page failed: " + description);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) {
                    pageFailed = true;
                    notifyOutcome(4, "HTML ad's page failed: " + errorResponse.getStatusCode());
                }
            }
        });

        if (ad.html != null) {
            webView.loadDataWithBaseURL(ad.url, ad.html, "text/html", "UTF-8", null);
        } else {
            webView.loadUrl(ad.url);
        }
    }

    private void notifyOutcome(int status, String log) {
        AdLoadingListener notified;
        synchronized (this) {
            if (ad.loadingStatus != 0 || listener == null) {
                return;
            }
            ad.loadingStatus = status;
            notified = listener;
        }
        SdkLog.d(TAG, log);
        timeOutTimer.cancel();
        if (status == 1) {
            notified.onAdLoaded(ad);
        } else {
            notified.onAdUnavailable(ad);
        }
    }

    @Override
    public void showAd() {
    }

    @Override
    public void finish() {
        synchronized (this) {
            listener = null;
        }
        if (timeOutTimer != null) {
            timeOutTimer.cancel();
        }
    }
}
