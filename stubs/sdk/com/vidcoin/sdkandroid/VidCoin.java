/*
 * Stand-in for the VidCoin SDK, an ad service that can't be had here: only the members that
 * VidCoinAdManager calls. Once initialised with an app id, a video is available for every
 * placement while none plays, and campaigns are announced updated; a played video validates the
 * view and disappears with the success code and REWARD, as for a user who watched it through.
 * Callbacks come on the main thread.
 */
package com.vidcoin.sdkandroid;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.vidcoin.sdkandroid.core.VidCoinBase;
import com.vidcoin.sdkandroid.core.interfaces.VidCoinCallBack;

import java.util.HashMap;

public class VidCoin extends VidCoinBase {

    // Reward of one watched video
    public static final String REWARD = "10";

    private static VidCoin instance = null;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VidCoinCallBack callBack = null;
    private boolean initialized = false;
    private boolean playing = false;
    private boolean verbose = false;
    private HashMap<VCUserInfos, String> userInfos = new HashMap<VCUserInfos, String>();

    public static synchronized VidCoin getInstance() {
        if (instance == null) {
            instance = new VidCoin();
        }
        return instance;
    }

    /**
     * No campaigns are downloaded, unlike the real SDK; any non-empty app id counts, and an update
     * is announced at once.
     */
    public void init(Activity activity, String appId, VidCoinCallBack callBack) {
        this.callBack = callBack;
        initialized = appId != null && !appId.isEmpty();
        if (initialized) {
            mainHandler.post(new Runnable() {
                public void run() {
                    if (VidCoin.this.callBack != null) {
                        VidCoin.this.callBack.vidCoinCampaignsUpdate();
                    }
                }
            });
        }
    }

    public void setVidCoinCallBack(VidCoinCallBack callBack) {
        this.callBack = callBack;
    }

    public void setVerboseTag(boolean verbose) {
        this.verbose = verbose;
    }

    public void setUserInfos(HashMap<VCUserInfos, String> userInfos) {
        this.userInfos = new HashMap<VCUserInfos, String>(userInfos);
    }

    public HashMap<VCUserInfos, String> getUserInfos() {
        return userInfos;
    }

    public boolean videoIsAvailableForPlacement(String placementCode) {
        return initialized && !playing && placementCode != null;
    }

    /**
     * No video activity starts, unlike the real SDK; the callbacks follow at once with a fixed
     * success code and REWARD, and requestCode is ignored.
     */
    public void playAdForPlacement(Activity activity, String placementCode, int requestCode) {
        if (!videoIsAvailableForPlacement(placementCode)) {
            return;
        }
        playing = true;
        final VidCoinCallBack shownTo = callBack;
        mainHandler.post(new Runnable() {
            public void run() {
                playing = false;
                HashMap<VCData, String> information = new HashMap<VCData, String>();
                information.put(VCData.VC_DATA_STATUS_CODE, "VC_STATUS_CODE_SUCCESS");
                information.put(VCData.VC_DATA_REWARD, REWARD);
                shownTo.vidCoinViewWillAppear();
                shownTo.vidCoinDidValidateView(information);
                shownTo.vidCoinViewDidDisappearWithViewInformation(information);
            }
        });
    }
}
