/*
 * Contract for each ad type's handler: requestAd loads the ad and reports its outcome once through
 * AdLoadingListener, showAd displays ads that AdActivity doesn't, and finish, which Ad.close
 * calls, frees what the manager holds.
 */
package com.talbezo.library;

import android.content.Context;

/**
 * Loads and shows the ads of one type (or of one other network).
 */
public interface AdManager {

    /**
     * Starts loading the ad and reports the outcome once to the listener, after setting
     * ad.loadingStatus (1 loaded, 2 unavailable, 3 time-out, 4 error).
     */
    void requestAd(Context context, Ad ad, AdLoadingListener listener);

    /**
     * Displays the loaded ad (used for the ads that AdActivity doesn't display).
     */
    void showAd();

    /**
     * Frees what the manager holds for the ad.
     */
    void finish();

    interface AdLoadingListener {
        void onAdLoaded(Ad ad);

        void onAdUnavailable(Ad ad);
    }
}
