/*
 * Stand-in for the InMobi SDK, an ad service that can't be had here: an interstitial that is ready
 * once loaded with an initialised SDK, and that, shown, plays through as a user who watched it
 * would (displayed, rewarded, dismissed). Callbacks come on the main thread.
 */
package com.inmobi.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitial {

    public interface InterstitialAdListener2 {
        void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

        void onAdLoadSucceeded(InMobiInterstitial ad);

        void onAdDisplayed(InMobiInterstitial ad);

        void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards);

        void onAdDismissed(InMobiInterstitial ad);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final long placementId;
    private final InterstitialAdListener2 listener;
    private boolean ready = false;

    public InMobiInterstitial(Activity activity, long placementId, InterstitialAdListener2 listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    /**
     * Nothing is fetched: loading succeeds whenever InMobiSdk holds an account id, unlike the real
     * SDK, which requests an ad online.
     */
    public void load() {
        mainHandler.post(new Runnable() {
            public void run() {
                if (!InMobiSdk.isInitialized()) {
                    listener.onAdLoadFailed(InMobiInterstitial.this, new InMobiAdRequestStatus("InMobi SDK is not initialised."));
                } else {
                    ready = true;
                    listener.onAdLoadSucceeded(InMobiInterstitial.this);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Nothing appears, unlike the real full-screen ad; the callbacks run at once, as if the ad was
     * watched through.
     */
    public void show() {
        if (!ready) {
            return;
        }
        ready = false;
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onAdDisplayed(InMobiInterstitial.this);
                Map<Object, Object> rewards = new HashMap<Object, Object>();
                rewards.put("placementId", placementId);
                listener.onAdRewardActionCompleted(InMobiInterstitial.this, rewards);
                listener.onAdDismissed(InMobiInterstitial.this);
            }
        });
    }
}
