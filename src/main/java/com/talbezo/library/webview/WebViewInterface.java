/*
 * Exposes close and click to an ad page's JavaScript. Both are called on a WebView background
 * thread, so each posts its work to the main looper. Once setActivity has supplied the showing
 * AdActivity, close goes through that activity and clicks open from it. Before that, close falls
 * back to Talbezo.adClosed and clicks open from the construction context.
 */
package com.talbezo.library.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.talbezo.library.Ad;
import com.talbezo.library.AdActivity;
import com.talbezo.library.Talbezo;
import com.talbezo.library.utils.Utils;

/**
 * The JavaScript bridge of an HTML ad, named "TalbezoAd" in its page: TalbezoAd.close() closes the
 * ad, TalbezoAd.click(url) opens the url in the browser and tracks the click.
 */
public class WebViewInterface {

    public static final String NAME = "TalbezoAd";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final Ad ad;
    /**
     * Null until setActivity is called; it is read only inside the runnables posted to the main
     * thread.
     */
    private AdActivity activity = null;

    public WebViewInterface(Context context, Ad ad) {
        this.context = context;
        this.ad = ad;
    }

    /**
     * The activity that displays the page.
     */
    public void setActivity(AdActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void close() {
        mainHandler.post(new Runnable() {
            public void run() {
                if (activity != null) {
                    activity.closeAd(true);
                } else {
                    Talbezo.adClosed(ad, true);
                }
            }
        });
    }

    @JavascriptInterface
    public void click(final String url) {
        mainHandler.post(new Runnable() {
            public void run() {
                // The url is opened first, then Talbezo.adClicked records the click.
                Utils.openUrl(activity != null ? activity : context, url);
                Talbezo.adClicked(ad);
            }
        });
    }
}
