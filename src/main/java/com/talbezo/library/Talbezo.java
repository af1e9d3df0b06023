package com.talbezo.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.talbezo.library.mraid.MRAIDInterstitial;
import com.talbezo.library.utils.Cache;
import com.talbezo.library.utils.Constants;
import com.talbezo.library.utils.SdkLog;
import com.talbezo.library.utils.Utils;
import com.talbezo.library.webview.VideoEnabledWebView;
import com.talbezo.library.webview.WebViewInterface;


/**
 * The suppression covers getLastKnownLocation in the constructor. That call only runs after
 * Utils.checkLocationPermissionGranted returns true.
 */
@SuppressLint("MissingPermission") // location permission verified at runtime
public class Talbezo {

    /**
     * Status values for one request. Only LOADED allows show(). closeAd always ends at CLEANED, so
     * after adClosed the status is CLEANED, not SHOWN.
     */
    private static final int NOT_YET_REQUESTED = 1;
    private static final int ADS_LOADING = 2;
    private static final int NO_AD_AVAILABLE = 3;
    private static final int LOADED = 4;
    private static final int SHOWING = 5;
    private static final int SHOWN = 6; // used to prevent any show action after ad is shown
    private static final int CLEANED = 7;


    private static final String TAG = "Talbezo Manager";

    // TargetAudience gender preferences
    public static final String GENDER_MALE = "male";
    public static final String GENDER_FEMALE = "female";

    // Orientation preferences
    public static final String ORIENTATION_PORTRAIT = "portrait";
    public static final String ORIENTATION_LANDSCAPE = "landscape";
    public static final String ORIENTATION_AUTOROTATE = "autorotate";

    // Keep track of the current active instance of Ad Manager and the current listener (linked to the ad displayed)
    public static Talbezo currentInstance = null;
    /**
     * This field is static, so close() can drop it without an instance. Each new request
     * overwrites it, so only the latest request's listener is notified.
     */
    private static TalbezoListener talbezoListener = null;

    // Context
    private Activity activity = null;

    // Session related
    public long requestId = 0;
    public int status = NOT_YET_REQUESTED;

    // Ad existing assets
    public Ad loadedAd = null;
    public VideoEnabledWebView webView = null;
    public WebViewInterface webViewInterface = null;
    public MRAIDInterstitial mraidInterstitial = null;



    //--------------------------------------------------------------------------
    // Public request ad methods
    //--------------------------------------------------------------------------



    /**
     * Get ad request with default Ad Properties.
     *
     * @param talbezoPublisherID The identifier of the publisher on Talbezo. Can't be null.
     * @param talbezoListener The listener linked to this Ad.
     * @return The instance of this Ad Request.
     */
    public static Talbezo requestAd(Activity activity, String talbezoPublisherID, TalbezoListener talbezoListener) {
        return requestAd(activity, talbezoPublisherID, talbezoListener, null);
    }


    /**
     * Get ad request with the given Ad Properties.
     *
     * @param talbezoPublisherID The identifier of the publisher on Talbezo. Can't be null.
     * @param talbezoListener The listener linked to this Ad.
     * @param properties The optional properties to consider for this ad (user age, lat, lng...).
     * @return The instance of this Ad Request.
     */
    public static Talbezo requestAd(Activity activity, String talbezoPublisherID,
                                  TalbezoListener talbezoListener, TalbezoAdProperties properties) {

        // A null properties object is replaced by defaults so the device id can always be written
        // into it.
        if (properties == null) {
            properties = new TalbezoAdProperties();
        }

        String deviceId = Utils.getDeviceId(activity);
        properties.deviceId = deviceId;
        // userId falls back to the device id only when the caller gave none.
        if (properties.userId == null) {
            properties.userId = deviceId;
        }

        // Ad Request Constructor is private to ensure the public access is via this public method.
        return new Talbezo(activity, talbezoPublisherID, talbezoListener, properties);
    }

    /**
     * To enable or disable debug logs in Logcat.
     * Should be set to true before Talbezo request to ensure logs are set up before any log is being triggered.
     *
     * @param enable true to enable; false otherwise.
     */
    public static void setDebugLogsEnable(boolean enable) {
        if (enable) {
            SdkLog.setTestLogLevel();
        } else {
            SdkLog.setProductionLogLevel();
        }
    }


    /**
     * To enable or disable ads test mode. Usually used by SDK developers to differentiate SDK tests with real users.
     * Should be set to true before Talbezo request to ensure it is set up before any ad request.
     *
     * @param enable true to enable; false otherwise.
     */
    public static void setTestAdsModeEnable(boolean enable) {
        Constants.DEBUG = enable;
    }

    /**
     * constructor is private - only one ad request possible at a time.
     */
    // Private constructor with full Ad Properties object
    private Talbezo(Activity activity, String talbezoPublisherID, TalbezoListener listener, TalbezoAdProperties properties) {


        try {

            // Reference current request info
            this.activity = activity;
            talbezoListener = listener;

            // ADS_LOADING may last only briefly: the early failures below move this instance
            // through NO_AD_AVAILABLE to CLEANED before any request is sent.
            status = ADS_LOADING;

            /*
             * Clean any previous ad being loaded/loaded/shown that might be not terminated properly.
             */
            closeCurrentInstance(false);
            // closeCurrentInstance above runs while currentInstance still refers to the previous
            // request, so it is the previous request that gets cleaned. Assigning currentInstance
            // earlier would close this new request instead.
            Cache.getInstance(activity).clearCache();

            AdRequest adRequest = new AdRequest();
            adRequest.publisherId = talbezoPublisherID;

            // Assign current ad manager to currentInstance so any callback does not do anything if it's not from the last call to Talbezo.
            currentInstance = this;
            // requestId ties asynchronous callbacks to this instance. The static handlers ignore
            // any ad whose requestId differs from currentInstance's.
            requestId = adRequest.id;


            // Both early failures go through adUnavailable. The listener is notified on the UI
            // thread and nothing is sent.
            if (talbezoPublisherID == null || talbezoPublisherID.length() == 0) {
                adUnavailable("Invalid Talbezo publisher id.");
            } else {

                if (!Utils.isNetworkAvailable(activity)) {
                    adUnavailable("Can't request Talbezo ad: no internet connection.");
                } else { // request an ad if all conditions are ok

                    if (Utils.checkLocationPermissionGranted(activity)) {

                        LocationManager locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                        // Only the network provider's cached fix is read and no fresh location is
                        // requested. lat and lng stay unset when there is no cached fix.
                        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                            Location l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            // A latitude or longitude of exactly 0 counts as no fix, so points on
                            // the equator or the prime meridian are dropped.
                            if (l != null && l.getLatitude() != 0 && l.getLongitude() != 0) {
                                adRequest.userLat = l.getLatitude();
                                adRequest.userLng = l.getLongitude();
                                properties.lat = l.getLatitude();
                                properties.lng = l.getLongitude();
                            }
                        }
                    }

                    // Sending request
                    adRequest.adProperties = properties;
                    AdRequester.sendRequest(this.activity, adRequest);

                }
            }

        } catch (Exception e) {
            // Any exception here, including one from the location lookup or the send, reaches the
            // listener with the publisher id message.
            SdkLog.e(TAG, "Unexpected error: " +e);
            adUnavailable("Invalid Talbezo publisher id.");
        }

    }


    //--------------------------------------------------------------------------
    // Public show ad methods
    //--------------------------------------------------------------------------


    /**
     * Intent to load the AdActivity that will display the ad.
     *
     * @Note The activity context should be stored to remain the same until the end of the AdActivity.
     */
    // Put any condition about ad show that can be checked from the Library.
    public void show() {

        // Check to call AdActivity
        if (isAdLoaded()) {

            // Types 1, 2, 3 and 5 are displayed through AdActivity, which receives only the
            // requestId. Type 4 is shown directly by its ad manager.
            if (loadedAd.adType == 1 || loadedAd.adType == 2 || loadedAd.adType == 3 || loadedAd.adType == 5) {

                // SHOWING is set before display starts, so a second show() fails isAdLoaded and
                // only logs.
                status = SHOWING;

                Intent intent = new Intent(activity, AdActivity.class);
                intent.putExtra("requestId", requestId);
                activity.startActivity(intent);

            } else if (loadedAd.adType == 4) {

                status = SHOWING;
                loadedAd.adManager.showAd();

            } else {
                // An unknown type leaves the status at LOADED, so show() can be called again.
                SdkLog.e(TAG, "Ad loaded is of unknown type.");
            }

        } else {

            SdkLog.e(TAG, "No ad is currently available to show for this instance of Talbezo. It might not be requested, loading, not available, already shown or a new ad has been" +
                    "requested with another instance of Talbezo.");

        }

    }


    // check if there is a current instance of ad request, which has finished loading
    private boolean isAdLoaded() {
        // Requiring this == currentInstance makes show() a no-op on an older instance once a newer
        // request has been made.
        return this == currentInstance
                && status == LOADED
                && loadedAd != null
                && loadedAd.adManager != null;
    }



    //--------------------------------------------------------------------------
    // Listener notification methods
    //--------------------------------------------------------------------------


    /**
     * Called when the ad is successfully loaded. Once loaded, the show method of the TalbezoAdManager instance returned can be called.
     */
    // Do NOT make this method static, otherwise it could reference an Activity holding the current Context and lead to leak.
    private void adLoaded() {

        // attribute the correct status
        status = LOADED;

        // notify the listener
        final TalbezoListener listener = talbezoListener;
        if (listener != null) {
            // Listener callbacks are always posted to the UI thread, whatever thread reported the
            // event. The listener is the one set when the event is posted.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    listener.adLoaded();
                }
            });
        }
    }



    /**
     * Called when the Ad failed to load.
     */
    private void adUnavailable(final String error) {
        // NO_AD_AVAILABLE lasts only until closeAd at the end, which sets CLEANED.
        status = NO_AD_AVAILABLE;
        SdkLog.e(TAG, error);
        final TalbezoListener listener = talbezoListener;
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    listener.adUnavailable(error);
                }
            });
        }
        closeAd(false);
    }



    /**
     * Called when ad starts
     */
    private void adStarted() {

        final TalbezoListener listener = talbezoListener;
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    listener.adStarted();
                }
            });
        }
    }

    /**
     * Called when talbezo interstitial ad is closed. Once the ad is closed, the AdActivity is also finished so that user can go back to
     * its normal application.
     */
    private void adClosed(final boolean completed) {

        SdkLog.d(TAG, "Adclose 2");


        // SHOWN is overwritten by closeAd below, which leaves CLEANED.
        status = SHOWN;
        final TalbezoListener listener = talbezoListener;
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    listener.adClosed(completed);
                    SdkLog.d(TAG, "adClosed 3");
                }
            });
        }

        closeAd(false);

    }



    //--------------------------------------------------------------------------
    // AdManager to activity communication
    //--------------------------------------------------------------------------

    /**
     * Update ad manager status - if the same loading operation is still running.
     * Notify the listener when it's completed - to allow show call.
     */
    public static void adLoaded(Ad ad) {

        // A result for a request that is no longer current is dropped, but the tracking below
        // still runs for it.
        if (currentInstance != null && currentInstance.requestId == ad.requestId) {
            currentInstance.loadedAd = ad;
            currentInstance.adLoaded();
        }

        AdTracker.trackInternalOnly(ad, 2);
    }


    /**
     * Update ad manager status - if the same loading operation is still running.
     * Notify the listener when no ad is available.
     */
    public static void noAdAvailable(long requestId, String adError) {

        if (currentInstance != null && currentInstance.requestId == requestId) {
            currentInstance.adUnavailable(adError);
        }
    }



    /**
     * Update ad manager status.
     * Notify the listener when it's started.
     */
    public static void adStarted(Ad ad) {

        if (currentInstance != null && currentInstance.requestId == ad.requestId) {
            currentInstance.adStarted();
        }

        AdTracker.trackInternalAndVast(ad, 7);
    }

    /**
     * Notify ad's click to external tracking APIs
     * @param ad
     */
    public static void adClicked(Ad ad) {
        AdTracker.trackInternalAndVast(ad, 8);
    }

    /**
     * Update ad manager status.
     * Notify the listener when it's closed.
     */
    public static void adClosed(Ad ad, boolean completed) {

        SdkLog.d(TAG, "AdClosed from Talbezo");

        // Close tracking below runs even when the ad belongs to an older request.
        if (currentInstance != null && ad != null && currentInstance.requestId == ad.requestId) {
            currentInstance.adClosed(completed);
        }

        // notify closed through API
        if (completed) {
            // Each call tracks exactly one of the two events: completed or closed, never both.
            AdTracker.trackInternalOnly(ad, 10);

            // Tracks Incentive complete through API
            if (ad.isIncentive) {
                AdTracker.trackIncentiveCompleted(ad);
            }
        } else {
            // only notify API "close" if not already completed
            AdTracker.trackInternalOnly(ad, 9);
        }
    }



    //--------------------------------------------------------------------------
    // Close
    //--------------------------------------------------------------------------


    /**
     * Close and delete completed resources - especially needed with Interstitial.
     */
    public static void close() {

        // close all currentInstance assets
        closeCurrentInstance(true);
        // After close(), no instance is current, so show() only logs until a new requestAd call
        // is made, and the instance no longer holds its Activity.
        currentInstance = null;
        talbezoListener = null;
    }



    /**
     * close current instance resources.
     */
    private static void closeCurrentInstance(boolean closeFromPublisher) {

        if (currentInstance != null) {

            // The MRAID interstitial is destroyed only on this path. closeAd alone just drops the
            // reference.
            if (currentInstance.mraidInterstitial != null) {
                currentInstance.mraidInterstitial.destroy();
            }

            currentInstance.closeAd(closeFromPublisher);
        }
    }


    // close ad
    private void closeAd(boolean closeFromPublisher) {

        if (loadedAd != null) {
            // closeFromPublisher is true only when this is reached through close().
            loadedAd.close(closeFromPublisher);
            loadedAd = null;
        }

        mraidInterstitial = null;

        // close webview
        webViewInterface = null;
        webView = null;


        // CLEANED is terminal: nothing in this class moves an instance back, so a new ad needs a
        // new requestAd call.
        status = CLEANED;
    }







    //--------------------------------------------------------------------------
    // AdActivity status
    //--------------------------------------------------------------------------

    /**
     * Save the webView current status and ad custom assets to be displayed with the AdActivity.
     *
     */
    public static void saveWebViewCurrentState(VideoEnabledWebView webView,
                    WebViewInterface webViewInterface, long requestId) {

        // The state is saved only for the request that is still current. Saves from an older
        // request are ignored.
        if (currentInstance != null && currentInstance.requestId == requestId) {
            currentInstance.webView = webView;
            currentInstance.webViewInterface = webViewInterface;
        }

    }

    /**
     * Save the mraid interstitial current status.
     *
     */
    public static void saveMraidInterstitialCurrentState(MRAIDInterstitial adView, long requestId) {

        if (currentInstance != null && currentInstance.requestId == requestId) {
            currentInstance.mraidInterstitial = adView;
        }

    }


}
