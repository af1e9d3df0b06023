package com.talbezo.library.vast;

import android.content.Context;

import com.talbezo.library.Ad;
import com.talbezo.library.AdManager;
import com.talbezo.library.utils.Cache;
import com.talbezo.library.utils.SdkLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Loads a VAST video ad (types 1 and 5): the VAST at the ad's url, then its media file into the
 * cache. AdLoader calls requestAd off the main thread. Only the first outcome is reported.
 * AdActivity shows the ad.
 */
public class VastAdManager implements AdManager {

    private static final String TAG = "VastAdManager";

    private AdLoadingListener listener = null;
    private Ad ad = null;
    private Timer timeOutTimer = null;

    @Override
    public void requestAd(Context context, Ad ad, AdLoadingListener listener) {
        this.ad = ad;
        this.listener = listener;

        timeOutTimer = new Timer();
        timeOutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                notifyOutcome(3, "VAST ad's loading timed out after " + VastAdManager.this.ad.loadingTimeout + " milliseconds.");
            }
        }, ad.loadingTimeout);

        Vast vast = new VastParser().getVast(ad.url);
        if (vast == null) {
            notifyOutcome(4, "No VAST with a playable media file at " + ad.url);
            return;
        }
        ad.vast = vast;
        if (Cache.getInstance(context).download(vast.getValidMediaFileUrl()) == null) {
            notifyOutcome(4, "Can't download the VAST media file " + vast.getValidMediaFileUrl());
        } else {
            notifyOutcome(1, "VAST ad loaded.");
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
        if (timeOutTimer != null) {
            timeOutTimer.cancel();
        }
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
