/*
 * Plays the page's HTML5 videos in full screen by adding the browser's custom view to this view's
 * parent, on top of the page, and keeps that view and its callback until the page leaves full
 * screen.
 */
package com.talbezo.library.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The WebView of the HTML ads. It plays the page's HTML5 videos, inline or full screen over the
 * view's parent.
 */
public class VideoEnabledWebView extends WebView {

    private View fullScreenView = null;
    private WebChromeClient.CustomViewCallback fullScreenCallback = null;

    @SuppressLint("SetJavaScriptEnabled")
    public VideoEnabledWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // Lets the page's videos start without a tap.
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Full screen is refused when there is no ViewGroup parent to host it or one is
                // already shown; calling onCustomViewHidden tells the page it stays inline.
                if (!(getParent() instanceof ViewGroup) || fullScreenView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                fullScreenView = view;
                // Added last, the view is drawn above this web view and fills the parent.
                fullScreenCallback = callback;
                ((ViewGroup) getParent()).addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onHideCustomView() {
                // A hide without a matching show is ignored. The callback is told only after the
                // view is removed.
                if (fullScreenView != null) {
                    ((ViewGroup) fullScreenView.getParent()).removeView(fullScreenView);
                    fullScreenView = null;
                    fullScreenCallback.onCustomViewHidden();
                    fullScreenCallback = null;
                }
            }
        });
    }
}
