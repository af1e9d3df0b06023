package com.talbezo.library.external;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.talbezo.library.Ad;
import com.talbezo.library.AdManager;
import com.talbezo.library.Talbezo;
import com.talbezo.library.utils.Constants;
import com.talbezo.library.utils.SdkLog;
import com.vidcoin.sdkandroid.VidCoin;
import com.vidcoin.sdkandroid.core.VidCoinBase;
import com.vidcoin.sdkandroid.core.interfaces.VidCoinCallBack;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * VidCoin 3rd Party SDK Implementation.
 *
 * The requestAd() method is called first, then the showAd() method if the ad is successfully loaded.
 */
public class VidCoinAdManager implements AdManager, VidCoinCallBack {


    private static String TAG = "VidCoinManager";

    private VidCoin mVidCoin;
    private Timer timeOutTimer;
    private boolean adCompleted = false;
    private Context context = null;
    private Ad ad = null;
    private AdManager.AdLoadingListener adLoadingListener = null;

    // internal state management
    private boolean isNotified = false;

    /**
     * Initializes VidCoin with the identifiers stored in the ad object and passes the user info.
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
        // When it fires, a video that became available without a callback is still reported as
        // loaded. Otherwise the timeout reports status 3.
        timeOutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!checkLoaded()) {
                    notifyAdNotAvailable("VidCoin ad's loading timed out after " + ad.loadingTimeout + " milliseconds.", 3);
                } else {
                    adLoaded();
                }
            }
        }, ad.loadingTimeout);

        if (ad.vidCoinId != null && ad.vidCoinPlacement != null) {

            // VidCoin is a shared singleton. Setting the callback replaces whatever listener it
            // held before.
            mVidCoin = VidCoin.getInstance();
            mVidCoin.init((Activity) context, ad.vidCoinId, this);
            mVidCoin.setVidCoinCallBack(this);
            mVidCoin.setVerboseTag(Constants.DEBUG);

            if (ad.properties != null) {
                // configure UserInfo field with corresponding values
                HashMap<VidCoinBase.VCUserInfos, String> userInfoMap = new HashMap<VidCoinBase.VCUserInfos, String>();

                if (ad.properties.userId != null) {
                    userInfoMap.put(VidCoinBase.VCUserInfos.VC_USER_APP_ID, ad.properties.userId);
                }

                // The birth year is only approximate. If the current year is Y, targetAge 30 gives
                // Y - 30 whatever the birthday.
                if (ad.properties.targetAge > 0) {
                    int year = Calendar.getInstance().get(Calendar.YEAR) - ad.properties.targetAge;
                    userInfoMap.put(VidCoinBase.VCUserInfos.VC_USER_BIRTH_YEAR, String.valueOf(year));
                }

                if (ad.properties.targetGender != null) {
                    // Any value other than exactly GENDER_MALE maps to the female constant.
                    userInfoMap.put(VidCoinBase.VCUserInfos.VC_USER_GENDER, ad.properties.targetGender.equals(Talbezo.GENDER_MALE) ? "VC_USER_GENDER_MALE" : "VC_USER_GENDER_FEMALE");
                }

                // setUserInfos is called only when at least one entry was added.
                if (!userInfoMap.isEmpty()) {
                    mVidCoin.setUserInfos(userInfoMap);
                }
            }

        } else {
            notifyAdNotAvailable("One of VidCoin identifier is null (game id, secret or placement)", 4);
        }

    }


    /**
     * Check if VidCoin ad is ready.
     * @return true if a video is available for the placement.
     */
    private boolean checkLoaded() {
        // mVidCoin is created only when both ids are non-null. Checking the ids first keeps the
        // timer from dereferencing a null mVidCoin.
        return ad.vidCoinId != null && ad.vidCoinPlacement != null && mVidCoin.videoIsAvailableForPlacement(ad.vidCoinPlacement);
    }



    /**
     * Called when an ad is successfully loaded and notify it.
     */
    private void adLoaded() {

        if (!isNotified) {

            // cancel timer
            if (timeOutTimer != null) {
                timeOutTimer.cancel();
            }

            Handler mainHandler = new Handler(context.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    // A loadingStatus of 0 means no outcome has been reported yet. Checking it
                    // inside the runnable lets a failure reported in the meantime win, and the
                    // load is then dropped.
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
     * General notifications use the adLoadingListener.
     */
    private void adFailed(final String error, final int status) {

        // Failures are posted to the main looper, so they are ordered with the load runnable.
        Handler mainHandler = new Handler(context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                notifyAdNotAvailable(error, status);
            }
        };

        mainHandler.post(myRunnable);
    }


    /**
     * show the VidCoin ads.
     */
    @Override
    public void showAd() {

        if (mVidCoin.videoIsAvailableForPlacement(ad.vidCoinPlacement)) {
            mVidCoin.playAdForPlacement((Activity) context, ad.vidCoinPlacement, -1);
        }
    }


    /**
     * To let Talbezo know the ad has been finished to be displayed or loaded.
     */
    @Override
    public void finish() {

        // cancel timer.
        if (timeOutTimer != null) {
            timeOutTimer.cancel();
        }
    }



    /**
     * Updates the loading status for the given ad and notify the loading listener.
     *
     * @param error The error debug log to output.
     * @param status The associated loading status to notify.
     */
    private void notifyAdNotAvailable(String error, int status) {

        // Only the first outcome is reported. isNotified is set before the listener runs, so a
        // re-entrant call is ignored.
        if (!isNotified && ad.loadingStatus == 0) {
            isNotified = true;

            ad.loadingStatus = status;
            adLoadingListener.onAdUnavailable(ad);
            finish();

            SdkLog.d(TAG, error);
        }
    }



    //--------------------------------------------------------------------------
    // VidCoin callbacks
    //--------------------------------------------------------------------------

    @Override
    public void vidCoinCampaignsUpdate() {
        // Campaign updates can arrive repeatedly. adLoaded's isNotified guard keeps the load
        // notification to one.
        if (checkLoaded()) { // this API call allows to know if an ad is ready / available.
            adLoaded();
        }
    }

    @Override
    public void vidCoinViewWillAppear() {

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
    public void vidCoinViewDidDisappearWithViewInformation(final HashMap<VidCoinBase.VCData, String> viewInformation) {

        String statusCode = viewInformation.get(VidCoinBase.VCData.VC_DATA_STATUS_CODE);
        String reward = viewInformation.get(VidCoinBase.VCData.VC_DATA_REWARD);

        Handler mainHandler = new Handler(context.getMainLooper());

        // The reward is stored on the ad even when the view was not completed. It is set before
        // posting, so it is in place when Talbezo.adClosed runs.
        ad.amount = reward;
        // Only the exact success status code counts as completed. A missing code reports false.
        adCompleted = statusCode != null && statusCode.equals("VC_STATUS_CODE_SUCCESS");
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Talbezo.adClosed(ad, adCompleted);
            }
        };

        mainHandler.post(myRunnable);
    }

    @Override
    public void vidCoinDidValidateView(HashMap<VidCoinBase.VCData, String> viewInformation) {
        // not used
    }

}
