/*
 * Keeps one loading from being reported twice. The constructor arms a timer. Whichever comes
 * first, a manager's report or the timer's status 3, sets the ad's loadingStatus and reaches the
 * listener. cancel silences both paths.
 */
package com.talbezo.library;

import com.talbezo.library.utils.SdkLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The outcome of one ad's loading by a manager: reported once to the loading listener, with
 * status 3 when the ad's loadingTimeout passes first.
 */
public class LoadingOutcome {

    private final String tag;
    private final Ad ad;
    private final Timer timeOutTimer = new Timer();
    private AdManager.AdLoadingListener listener;

    public LoadingOutcome(String tag, final Ad ad, AdManager.AdLoadingListener listener) {
        this.tag = tag;
        this.ad = ad;
        this.listener = listener;
        // The delay is ad.loadingTimeout in milliseconds; Timer.schedule throws on a negative
        // delay.
        timeOutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                report(3, ad.adTypeString() + " ad's loading timed out after " + ad.loadingTimeout + " milliseconds.");
            }
        }, ad.loadingTimeout);
    }

    /**
     * Sets the ad's loading status and tells the listener, unless an outcome was already reported
     * or the loading was cancelled.
     */
    public void report(int status, String log) {
        AdManager.AdLoadingListener notified;
        synchronized (this) {
            // A report goes through only while loadingStatus is still 0 and cancel has not nulled
            // the listener, so a late timer or a second report returns here.
            if (ad.loadingStatus != 0 || listener == null) {
                return;
            }
            ad.loadingStatus = status;
            notified = listener;
        }
        // The lock is released before the listener runs, so listener code never runs while holding
        // this object.
        SdkLog.d(tag, log);
        timeOutTimer.cancel();
        // Status 1 means loaded; any other status, such as 3 or 4, means unavailable.
        if (status == 1) {
            notified.onAdLoaded(ad);
        } else {
            notified.onAdUnavailable(ad);
        }
    }

    public void cancel() {
        synchronized (this) {
            listener = null;
        }
        timeOutTimer.cancel();
    }
}
