/*
 * Each call gets the creative's string unchanged, a url or a calendar event's JSON. The browser
 * call needs no supported feature; the others MRAIDInterstitial makes do.
 */
package com.talbezo.library.mraid;

/**
 * The native features that an MRAID creative asks for.
 */
public interface MRAIDNativeFeatureListener {

    void mraidNativeFeatureCallTel(String url);

    void mraidNativeFeatureCreateCalendarEvent(String eventJSON);

    void mraidNativeFeaturePlayVideo(String url);

    void mraidNativeFeaturePlayVastVideo(String url);

    void mraidNativeFeatureOpenBrowser(String url);

    void mraidNativeFeatureStorePicture(String url);

    void mraidNativeFeatureSendSms(String url);
}
