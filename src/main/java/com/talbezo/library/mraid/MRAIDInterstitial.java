/*
 * Owns one WebView for the life of an ad. The constructor loads the markup. Either the
 * WebViewClient or the Bridge then ends loading, and only the first outcome counts. show attaches
 * the view, close reports the hide and closes the activity, and destroy releases everything. The
 * Bridge posts every mraid call to the main thread, so loadingEnded, activity and both listeners
 * are only changed there.
 */
package com.talbezo.library.mraid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talbezo.library.Ad;
import com.talbezo.library.AdActivity;
import com.talbezo.library.utils.SdkLog;

import java.util.Arrays;
import java.util.List;

/**
 * An MRAID creative in a WebView. The markup is loaded with the base url it is given, under which
 * the mraid.js it includes resolves to the library's asset. That script bridges the creative's
 * mraid calls to this class through the "mraidBridge" JavaScript interface.
 *
 * The interstitial is loaded when the page has loaded, or, with custom loading callbacks, when the
 * creative calls mraid.loaded(); mraid.noAd() or a failed page load reports no ad.
 */
public class MRAIDInterstitial {

    private static final String TAG = "MRAIDInterstitial";

    /**
     * Bridge methods are called on the WebView's JavaScript thread; posting through this handler
     * moves their work to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Ad ad;
    /**
     * Checked by open, nativeFeature and Bridge.supports. Arrays.asList wraps the given array,
     * which must not be null.
     */
    private final List<String> supportedNativeFeatures;
    private final boolean customLoadingCallbacks;
    private MRAIDInterstitialListener listener;
    private MRAIDNativeFeatureListener nativeFeatureListener;
    // The close control's image, a text control when null
    public final Drawable closeButtonImage;

    private WebView webView;
    private AdActivity activity = null;
    /**
     * Set by the first of loaded or noAd and never reset. For example, a page error after
     * onPageFinished reports nothing more.
     */
    private boolean loadingEnded = false;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public MRAIDInterstitial(Context context, String baseUrl, Ad ad, String[] supportedNativeFeatures,
                             MRAIDInterstitialListener listener, MRAIDNativeFeatureListener nativeFeatureListener,
                             Drawable closeButtonImage, boolean customLoadingCallbacks) {
        this.ad = ad;
        this.supportedNativeFeatures = Arrays.asList(supportedNativeFeatures);
        this.listener = listener;
        this.nativeFeatureListener = nativeFeatureListener;
        this.closeButtonImage = closeButtonImage;
        this.customLoadingCallbacks = customLoadingCallbacks;

        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // The interface is added before any markup loads, so the creative's script finds
        // mraidBridge on its first run.
        webView.addJavascriptInterface(new Bridge(), "mraidBridge");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // With custom loading callbacks a finished page does not count; the creative must
                // call mraid.loaded(), which reaches Bridge.loaded.
                if (!MRAIDInterstitial.this.customLoadingCallbacks) {
                    loaded();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                SdkLog.e(TAG, "MRAID page error: " + description);
                // This ends loading only when it comes first; an error after the ad was loaded
                // reports nothing.
                noAd();
            }
        });
        webView.loadDataWithBaseURL(baseUrl, ad.mraid, "text/html", "UTF-8", null);
    }

    public WebView getWebView() {
        return webView;
    }

    private void loaded() {
        // After destroy the listener is null, so a callback still queued on the handler is
        // dropped.
        if (!loadingEnded && listener != null) {
            loadingEnded = true;
            listener.mraidInterstitialLoaded(this, "loaded");
        }
    }

    private void noAd() {
        if (!loadingEnded && listener != null) {
            loadingEnded = true;
            listener.mraidInterstitialNoAd(this);
        }
    }

    /**
     * Displays the creative in the activity's container.
     */
    public void show(AdActivity activity, ViewGroup container) {
        this.activity = activity;
        // A view can have only one parent, so it is detached from any earlier container; this also
        // lets show be called again.
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null) {
            listener.mraidInterstitialShow(this);
        }
    }

    /**
     * Closes the displayed creative, userClose being true when the user closed it.
     */
    public void close(boolean userClose) {
        if (listener != null) {
            // The listener hears of the hide before the activity is asked to close.
            listener.mraidInterstitialHide(this, userClose, "close");
        }
        if (activity != null) {
            AdActivity shownIn = activity;
            // Clearing activity before closeAd means a second close, from the creative or the
            // activity, finds null and does not close again. closeAd gets the inverse of
            // userClose, which is true when Bridge.close started it.
            activity = null;
            shownIn.closeAd(!userClose);
        }
    }

    public void destroy() {
        // Clearing the listeners first turns any bridge call posted afterwards into a no-op or,
        // for nativeFeature, a warning.
        listener = null;
        nativeFeatureListener = null;
        activity = null;
        if (webView != null) {
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            // getWebView returns null from here on, and a second destroy does nothing.
            webView = null;
        }
    }

    private void open(String url) {
        if (nativeFeatureListener == null) {
            return;
        }
        // A tel: or sms: url goes to its own feature only when supported. Any other url, including
        // an unsupported "sms:123", takes the browser path and, while shown, the activity's
        // click-through.
        if (url.startsWith("tel:") && supportedNativeFeatures.contains("tel")) {
            nativeFeatureListener.mraidNativeFeatureCallTel(url);
        } else if (url.startsWith("sms:") && supportedNativeFeatures.contains("sms")) {
            nativeFeatureListener.mraidNativeFeatureSendSms(url);
        } else {
            nativeFeatureListener.mraidNativeFeatureOpenBrowser(url);
            if (activity != null) {
                activity.openClickThrough(url);
            }
        }
    }

    private void nativeFeature(String feature, String value) {
        // Unsupported features only log. A supported name outside these five, such as one missing
        // from the chain, is ignored without a log.
        if (nativeFeatureListener == null || !supportedNativeFeatures.contains(feature)) {
            SdkLog.w(TAG, "Unsupported MRAID feature: " + feature);
        } else if (feature.equals("calendar")) {
            nativeFeatureListener.mraidNativeFeatureCreateCalendarEvent(value);
        } else if (feature.equals("inlineVideo")) {
            nativeFeatureListener.mraidNativeFeaturePlayVideo(value);
        } else if (feature.equals("storePicture")) {
            nativeFeatureListener.mraidNativeFeatureStorePicture(value);
        } else if (feature.equals("sms")) {
            nativeFeatureListener.mraidNativeFeatureSendSms(value);
        } else if (feature.equals("tel")) {
            nativeFeatureListener.mraidNativeFeatureCallTel(value);
        }
    }

    /**
     * The creative's mraid calls, made on the WebView's JavaScript thread and handled on the main
     * thread.
     */
    public class Bridge {

        @JavascriptInterface
        public void close() {
            mainHandler.post(new Runnable() {
                public void run() {
                    // A close requested by the creative is passed as false, because it is not a
                    // user close.
                    MRAIDInterstitial.this.close(false);
                }
            });
        }

        @JavascriptInterface
        public void open(final String url) {
            mainHandler.post(new Runnable() {
                public void run() {
                    MRAIDInterstitial.this.open(url);
                }
            });
        }

        @JavascriptInterface
        public boolean supports(String feature) {
            // Runs directly on the JavaScript thread and answers synchronously; it reads only the
            // fixed feature list.
            return supportedNativeFeatures.contains(feature);
        }

        @JavascriptInterface
        public void nativeFeature(final String feature, final String value) {
            mainHandler.post(new Runnable() {
                public void run() {
                    MRAIDInterstitial.this.nativeFeature(feature, value);
                }
            });
        }

        @JavascriptInterface
        public void loaded() {
            mainHandler.post(new Runnable() {
                public void run() {
                    // Without custom loading callbacks, the page's own finish already ends
                    // loading, so the creative's mraid.loaded() is ignored.
                    if (customLoadingCallbacks) {
                        MRAIDInterstitial.this.loaded();
                    }
                }
            });
        }

        @JavascriptInterface
        public void noAd() {
            mainHandler.post(new Runnable() {
                public void run() {
                    // noAd is honoured in both loading modes.
                    MRAIDInterstitial.this.noAd();
                }
            });
        }
    }
}
