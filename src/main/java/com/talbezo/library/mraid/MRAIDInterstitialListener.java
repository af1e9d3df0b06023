/*
 * loaded or noAd fires at most once per interstitial, then show and hide follow the display, with
 * the actions "loaded" and "close".
 */
package com.talbezo.library.mraid;

/**
 * Outcome of an MRAIDInterstitial's loading, and its display.
 */
public interface MRAIDInterstitialListener {

    void mraidInterstitialLoaded(MRAIDInterstitial mraidInterstitial, String action);

    void mraidInterstitialShow(MRAIDInterstitial mraidInterstitial);

    void mraidInterstitialHide(MRAIDInterstitial mraidInterstitial, boolean userClose, String action);

    void mraidInterstitialNoAd(MRAIDInterstitial mraidInterstitial);
}
