/*
 * Stand-in for the Unity Ads SDK, an ad service that can't be had here: only the members that
 * UnityAdManager calls. Once initialised with a game id, every placement is ready while no ad is
 * showing; a shown ad starts and finishes COMPLETED, as for a user who watched it through.
 * Callbacks come on the main thread, to the one listener it holds.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { INVALID_ARGUMENT, SHOW_ERROR }

    public static final String DEFAULT_PLACEMENT = "video";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static IUnityAdsListener listener = null;
    private static boolean initialized = false;
    private static boolean showing = false;
    private static boolean debugMode = false;

    public static void initialize(Activity activity, final String gameId, IUnityAdsListener listener) {
        UnityAds.listener = listener;
        initialized = gameId != null && !gameId.isEmpty();
        mainHandler.post(new Runnable() {
            public void run() {
                if (UnityAds.listener == null) {
                    return;
                }
                if (initialized) {
                    UnityAds.listener.onUnityAdsReady(DEFAULT_PLACEMENT);
                } else {
                    UnityAds.listener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "Invalid game id: " + gameId);
                }
            }
        });
    }

    /**
     * Stored but read nowhere, whereas real Unity Ads then logs more.
     */
    public static void setDebugMode(boolean debugMode) {
        UnityAds.debugMode = debugMode;
    }

    public static void setListener(IUnityAdsListener listener) {
        UnityAds.listener = listener;
    }

    public static boolean isReady() {
        return isReady(DEFAULT_PLACEMENT);
    }

    /**
     * The placement id is ignored, unlike real Unity Ads, which reports each placement's readiness
     * separately.
     */
    public static boolean isReady(String placementId) {
        return initialized && !showing;
    }

    public static void show(Activity activity) {
        show(activity, DEFAULT_PLACEMENT);
    }

    /**
     * No video plays, unlike real Unity Ads; a start and a COMPLETED finish follow at once.
     */
    public static void show(Activity activity, final String placementId) {
        if (!isReady(placementId)) {
            return;
        }
        showing = true;
        mainHandler.post(new Runnable() {
            public void run() {
                showing = false;
                if (listener != null) {
                    IUnityAdsListener shownTo = listener;
                    shownTo.onUnityAdsStart(placementId);
                    shownTo.onUnityAdsFinish(placementId, FinishState.COMPLETED);
                }
            }
        });
    }
}
