package com.talbezo.library.external;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.talbezo.library.Ad;
import com.talbezo.library.AdManager;
import com.talbezo.library.Talbezo;
import com.talbezo.library.utils.SdkLog;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * InMobi 3rd Party SDK Implementation.
 *
 * The requestAd() method is called first, then the showAd() method if the ad is successfully loaded.
 */
public class InMobiAdManager implements AdManager, InMobiInterstitial.InterstitialAdListener2 {


    private static String TAG = "InMobiAdManager";

    private Timer timeOutTimer;
    private Context context = null;
    private Ad ad = null;
    private AdManager.AdLoadingListener adLoadingListener = null;

    // 3rd party ad instance
    private InMobiInterstitial inMobiAd = null;
    private boolean adCompleted = false;

    // internal state management
    private boolean isNotified = false;

    /**
     * Initializes InMobi and loads an interstitial. A timer reports the ad as unavailable if loading takes too long.
     *
     * @param context The context, expected to be an Activity.
     */
    @Override
    public void requestAd(Context context, Ad ad, AdLoadingListener adLoadingListener) {

        this.ad = ad;
        this.adLoadingListener = adLoadingListener;
        this.context = context;
        adCompleted = false;
        isNotified = false;

        // The timer starts before loading. When it fires, it reports either a timeout or, if the
        // interstitial became ready without a callback, a load. It runs on the Timer's own thread,
        // not the main thread.
        timeOutTimer = new Timer();
        timeOutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (inMobiAd == null || !inMobiAd.isReady()) {
                    notifyAdNotAvailable("InMobi ad loading timed out after " + ad.loadingTimeout + " milliseconds.", 3);
                } else {
                    adLoaded();
                }
            }
        }, ad.loadingTimeout);


        // The InMobiInterstitial is built from an Activity, so any other context reports status 4,
        // as do missing ids.
        if (ad.inMobiId != null && ad.inMobiPlacement != null && context instanceof Activity) {

            InMobiSdk.init((Activity) context, ad.inMobiId);

            // inMobiPlacement must parse as a long. A non-numeric value throws
            // NumberFormatException here.
            inMobiAd = new InMobiInterstitial((Activity) context, Long.valueOf(ad.inMobiPlacement), this);
            inMobiAd.load();

        } else {
            notifyAdNotAvailable("InMobi property id is null or context is not an Activity.", 4);
        }
    }

    /**
     * Show the InMobi interstitial if it is ready.
     */
    @Override
    public void showAd() {

        // When the ad is not ready this does nothing, and Talbezo receives no callback.
        if (inMobiAd != null && inMobiAd.isReady()) {
            inMobiAd.show();
        }

    }


    /**
     * To let Talbezo know the ad has been finished to be displayed or loaded.
     */
    @Override
    public void finish() {

        // cancel the timer
        if (timeOutTimer != null) {
            timeOutTimer.cancel();
        }
    }


    /**
     * Called when an ad is successfully loaded and notify it.
     */
    private void adLoaded() {

        // isNotified becomes true when the posted runnable runs on the main looper, or when the ad
        // was reported unavailable.
        if (!isNotified) {

            // cancel the timer
            if (timeOutTimer != null) {
                timeOutTimer.cancel();
            }

            // The loading listener is always called on the main looper.
            Handler mainHandler = new Handler(context.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    // Only while no outcome is reported: a time-out or an earlier runnable wins.
                    if (ad.loadingStatus == 0) {
                        ad.loadingStatus = 1;

                        adLoadingListener.onAdLoaded(ad);
                        isNotified = true;
                    }
                }
            };

            mainHandler.post(myRunnable);

        }
    }


    /**
     * Called when the ad is no longer displayed and destroyed.
     */
    private void adClosed(final boolean completed) {

        Handler mainHandler = new Handler(context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Talbezo.adClosed(ad, completed);
            }
        };

        mainHandler.post(myRunnable);

    }


    /**
     * Updates the loading status for the given ad and notify the loading listener.
     *
     * @param error The error debug log to output.
     * @param status The associated loading status to notify.
     */
    private void notifyAdNotAvailable(String error, int status) {
        // Unlike adLoaded, this calls the listener on the caller's thread: the Timer thread for a
        // timeout, InMobi's thread for its callbacks. Only the first outcome is reported.
        if (!isNotified && ad.loadingStatus == 0) {
            isNotified = true;

            ad.loadingStatus = status;
            adLoadingListener.onAdUnavailable(ad);
            finish();

            SdkLog.d(TAG, error);
        }
    }


    //--------------------------------------------------------------------------
    // InMobi callbacks
    //--------------------------------------------------------------------------

    public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
        // A load failure reports status 2 with InMobi's own message.
        notifyAdNotAvailable(inMobiAdRequestStatus.getMessage(), 2);
    }

    public void onAdReceived(InMobiInterstitial inMobiInterstitial) {

    }

    public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
        adLoaded();
    }

    public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
        // adCompleted only becomes true through this reward callback. A dismissal without a reward
        // reports completed as false.
        adCompleted = true;
    }

    public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
        notifyAdNotAvailable("InMobi display failed", 2);
    }

    public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {

    }

    public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {

        Handler mainHandler = new Handler(context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Talbezo.adStarted(ad);
            }
        };

        mainHandler.post(myRunnable);

    }

    public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {

    }

    public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
        adClosed(adCompleted);
    }

    public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {

    }
}
