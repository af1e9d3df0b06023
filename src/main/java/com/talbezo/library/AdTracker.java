/*
 * Builds tracking urls for an ad and sends each one as a GET on its own thread. Every public
 * method ends in send. For server events, adParams supplies the ad's request id and type, the
 * event or incentive values are added, and the map is url-encoded onto the tracking endpoint. VAST
 * tracker urls are sent exactly as the Vast holds them.
 */
package com.talbezo.library;

import com.talbezo.library.utils.Constants;
import com.talbezo.library.utils.SdkLog;
import com.talbezo.library.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reports the ads' events to the ad server, and to the VAST trackers. Every call is sent off the
 * calling thread, and a failure only logs.
 *
 * Events: 1 loading, 2 loaded, 3 unavailable, 4 error, 5 time-out, 6 dropped, 7 started,
 * 8 clicked, 9 closed, 10 completed.
 */
public class AdTracker {

    private static final String TAG = "AdTracker";

    /**
     * Example: request 12, type 1 and event 7 give TRACKING_URL?request=12&type=1&event=7, with
     * the pairs in the HashMap's own order.
     */
    public static void trackInternalOnly(Ad ad, int event) {
        HashMap<String, String> params = adParams(ad);
        params.put("event", "" + event);
        send(Constants.TRACKING_URL + "?" + Utils.encodeAsUrlParams(params));
    }

    /**
     * Tracks the event, and hits the VAST urls of an ad that has some for it: impression and start
     * when started (7), click tracking when clicked (8).
     */
    public static void trackInternalAndVast(Ad ad, int event) {
        // The server hit is started first, but each url runs on its own thread, so the server and
        // the VAST trackers may receive them in any order. Events other than 7 and 8 hit no VAST
        // url.
        trackInternalOnly(ad, event);
        if (ad.vast != null) {
            if (event == 7) {
                trackUrls(ad.vast.impressionTrackerUrls);
                trackUrls(ad.vast.startTrackerUrls);
            } else if (event == 8) {
                trackUrls(ad.vast.clickTrackingUrls);
            }
        }
    }

    /**
     * Reports a completed incentive ad with its user and reward amount.
     */
    public static void trackIncentiveCompleted(Ad ad) {
        HashMap<String, String> params = adParams(ad);
        // A null user or amount is left out of the url, because encodeAsUrlParams skips null
        // values.
        params.put("user", ad.properties != null ? ad.properties.userId : null);
        params.put("amount", ad.amount);
        send(Constants.INCENTIVE_TRACKING_URL + "?" + Utils.encodeAsUrlParams(params));
    }

    /**
     * Hits each url, as VAST trackers are hit.
     */
    public static void trackUrls(List<String> urls) {
        // The loop runs over a copy, so the caller's list can change meanwhile without a
        // ConcurrentModificationException.
        for (String url : new ArrayList<String>(urls)) {
            send(url);
        }
    }

    private static HashMap<String, String> adParams(Ad ad) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("request", "" + ad.requestId);
        params.put("type", "" + ad.adType);
        return params;
    }

    private static void send(final String url) {
        // A new thread is started for each url, so the caller never waits, and a failed hit is not
        // retried.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Utils.httpGet(url);
                    SdkLog.d(TAG, "Tracked " + url);
                } catch (Exception e) {
                    SdkLog.e(TAG, "Error tracking " + url + ": " + e);
                }
            }
        }).start();
    }
}
