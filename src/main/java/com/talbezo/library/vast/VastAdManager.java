/*
 * Works through the request in order, on the calling thread, and reports through a LoadingOutcome.
 * Parse failure or download failure reports status 4, and success reports 1. finish cancels the
 * outcome, so after it neither the timeout nor a late report reaches the listener.
 */
package com.talbezo.library.vast;

import android.content.Context;

import com.talbezo.library.Ad;
import com.talbezo.library.AdManager;
import com.talbezo.library.LoadingOutcome;
import com.talbezo.library.utils.Cache;

/**
 * Loads a VAST video ad (types 1 and 5): the VAST at the ad's url, then its media file into the
 * cache. AdLoader calls requestAd off the main thread. Only the first outcome is reported.
 * AdActivity shows the ad.
 */
public class VastAdManager implements AdManager {

    private static final String TAG = "VastAdManager";

    /**
     * Kept so that finish can cancel the pending timeout.
     */
    private LoadingOutcome outcome = null;

    @Override
    public void requestAd(Context context, Ad ad, AdLoadingListener listener) {
        // The outcome's timer starts here, so the timeout covers both the VAST fetch and the media
        // download.
        outcome = new LoadingOutcome(TAG, ad, listener);

        Vast vast = new VastParser().getVast(ad.url);
        if (vast == null) {
            // Status 4 reaches the listener as onAdUnavailable.
            outcome.report(4, "No VAST with a playable media file at " + ad.url);
            return;
        }
        ad.vast = vast;
        // The download blocks this thread. If the timeout already reported 3, the reports below
        // are ignored.
        if (Cache.getInstance(context).download(vast.getValidMediaFileUrl()) == null) {
            outcome.report(4, "Can't download the VAST media file " + vast.getValidMediaFileUrl());
        } else {
            outcome.report(1, "VAST ad loaded.");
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
