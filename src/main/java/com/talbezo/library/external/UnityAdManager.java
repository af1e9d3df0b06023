package com.talbezo.library.external;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.talbezo.library.Ad;
import com.talbezo.library.AdManager;
import com.talbezo.library.Talbezo;
import com.talbezo.library.utils.Constants;
import com.talbezo.library.utils.SdkLog;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.Timer;
import java.util.TimerTask;

public class UnityAdManager implements AdManager, IUnityAdsListener {

    private static String TAG = "UnityAdManager";

    private Timer timeOutTimer;

    private Context context = null;
    private Ad ad = null;
    private AdManager.AdLoadingListener adLoadingListener = null;

    // internal state management
    private boolean isNotified = false;

    /**
     * Initializes Unity Ads with the identifier stored in the ad object.
     * A timer reports the ad as unavailable if it is not ready in time.
     *
     * @param context The context, expected to be an Activity.
     */
    @Override
    public void requestAd(Context context, Ad ad, AdManager.AdLoadingListener adLoadingListener) {

        this.ad = ad;
        this.adLoadingListener = adLoadingListener;
        this.context = context;
        isNotified = false;

        // timer
        timeOutTimer = new Timer();
        // When it fires, a placement that became ready without a callback is still reported as
        // loaded. Otherwise the timeout reports status 3 from the Timer thread.
        timeOutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!isReady()) {
                    notifyAdNotAvailable("Unity ad's loading timed out after " + ad.loadingTimeout + " milliseconds.", 3);
                } else {
                    adLoaded();
                }
            }
        }, ad.loadingTimeout);

        // initialize starts Unity's own loading. Readiness arrives through onUnityAdsReady or the
        // timer check. The cast throws ClassCastException when the context is not an Activity.
        if (ad.unityId != null) { // no API to load unity
            UnityAds.initialize((Activity) context, ad.unityId, this);
            // Debug mode follows Constants.DEBUG as it is at request time.
            UnityAds.setDebugMode(Constants.DEBUG);
        } else {
            notifyAdNotAvailable("Unity app identifier is null.", 4);
        }
    }



    /**
     * Use Unity call method.
     */
    @Override
    public void showAd() {

        if (isReady()) {

            if (ad.unityPlacement != null) {
                UnityAds.show((Activity) context, ad.unityPlacement);
            } else {
                UnityAds.show((Activity) context);
            }
        }
    }


    /**
     * To let Talbezo know the ad has been finished to be displayed or loaded.
     */
    @Override
    public void finish() {

        // UnityAds holds a single static listener. Clearing it stops any further callbacks to this
        // manager.
        UnityAds.setListener(null);

        // cancel timer.
        if (timeOutTimer != null) {
            timeOutTimer.cancel();
        }
    }


    /**
     * Check if unity ad is ready.
     * @return true if the placement (or default placement) is ready.
     */
    private boolean isReady() {
        // With no placement set, the readiness of Unity's default placement is checked.
        return ad.unityPlacement != null ? UnityAds.isReady(ad.unityPlacement) : UnityAds.isReady();
    }


    /**
     * Called when an ad is successfully loaded and notify it.
     */
    private void adLoaded() {

        // onUnityAdsReady fires for any placement, so isReady is rechecked to notify only when
        // this ad's placement is ready.
        if (!isNotified && isReady()) {

            // cancel timer
            if (timeOutTimer != null) {
                timeOutTimer.cancel();
            }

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
     * Updates the loading status for the given ad and notify the loading listener.
     *
     * @param error The error debug log to output.
     * @param status The associated loading status to notify.
     */
    private void notifyAdNotAvailable(String error, int status) {
        // Only the first outcome is reported, and the timer and Unity's callbacks stop there.
        if (!isNotified && ad.loadingStatus == 0) {
            isNotified = true;

            ad.loadingStatus = status;
            // This runs on the Timer thread for a timeout and on the main thread for Unity errors.
            adLoadingListener.onAdUnavailable(ad);
            finish();

            SdkLog.d(TAG, error);
        }
    }


    //--------------------------------------------------------------------------
    // Implement IUnityAdsListener
    //--------------------------------------------------------------------------

    @Override
    public void onUnityAdsReady(String placementId) {
        adLoaded();
    }

    @Override
    public void onUnityAdsStart(String placementId) {

        Handler mainHandler = new Handler(context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Talbezo.adStarted(ad);
            }
        };

        mainHandler.post(myRunnable);


    }

    @Override
    public void onUnityAdsFinish(String placementId, final UnityAds.FinishState finishState) {

        Handler mainHandler = new Handler(context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // Only COMPLETED counts as completed. Every other finish state reports false.
                Talbezo.adClosed(ad, finishState == UnityAds.FinishState.COMPLETED);
            }
        };

        mainHandler.post(myRunnable);
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {

        Handler mainHandler = new Handler(context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // Every Unity error, whatever its kind, is reported as status 4 with the same
                // message.
                notifyAdNotAvailable("No Unity ad available.", 4);
            }
        };

        mainHandler.post(myRunnable);
    }
}
