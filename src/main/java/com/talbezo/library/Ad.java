/*
 * Holds one ad parsed by AdConfigParser, the fields of its type that its manager needs, and what
 * loading left in it, such as the parsed VAST and the status. AdActivity reads the type,
 * orientation, incentive and skip texts to build its display, and close hands cleanup to the ad's
 * AdManager.
 */
package com.talbezo.library;

import com.talbezo.library.vast.Vast;

import java.util.HashMap;

/**
 * One ad of the config that the ad server returns, with what its loading has brought.
 */
public class Ad {

    // 1 VAST video, 2 MRAID, 3 HTML, 4 other network, 5 VAST video
    public int adType = 0;
    /**
     * Set to the manager that loads this ad; close() is a no-op while it is still null.
     */
    public AdManager adManager = null;

    // The request this ad belongs to, and its properties
    public long requestId = 0;
    public TalbezoAdProperties properties = null;

    // 0 loading, 1 loaded, 2 unavailable, 3 time-out, 4 error
    public int loadingStatus = 0;
    // Lowest first; ads of one priority load together when one of them says loadInParallel
    public int loadingPriority = 0;
    public boolean loadInParallel = false;
    /**
     * Default of 10000 kept when the config's ad element has no timeout attribute.
     */
    public long loadingTimeout = 10000;

    public String orientation = null;
    public boolean isIncentive = false;
    // Reward of a completed incentive ad
    public String amount = null;

    // VAST url (types 1 and 5), HTML url (type 3)
    public String url = null;
    // HTML of a type 3 ad
    public String html = null;
    public Vast vast = null;

    // MRAID markup, or the url to fetch it from
    public String mraid = null;
    public String mraidUrl = null;
    public String okAdExpression = null;
    public String noAdExpression = null;
    public boolean mraidCustomLoadingCallbacks = false;

    // Other network (type 4): inmobi, unity or vidcoin
    public String network = null;
    public String inMobiId = null;
    public String inMobiPlacement = null;
    public String unityId = null;
    public String unityPlacement = null;
    public String vidCoinId = null;
    public String vidCoinPlacement = null;

    // Texts of an incentive ad's skip alert, by language ("" being the default)
    public String skipAlert = null;
    public String skipValidate = null;
    public String skipCancel = null;
    /**
     * The parsed skip texts are kept here keyed by lang attribute; AdActivity's skip dialog reads
     * the single skipAlert, skipValidate and skipCancel fields above.
     */
    public HashMap<String, String> skipAlertMap = new HashMap<String, String>();
    public HashMap<String, String> skipValidateMap = new HashMap<String, String>();
    public HashMap<String, String> skipCancelMap = new HashMap<String, String>();

    /**
     * Names the type for log lines; a type outside 1 to 5, say 7, gives "unknown (7)", and type 4
     * with no network gives "network null".
     */
    public String adTypeString() {
        switch (adType) {
            case 1:
                return "VAST";
            case 2:
                return "MRAID";
            case 3:
                return "HTML";
            case 4:
                return "network " + network;
            case 5:
                return "VAST video";
            default:
                return "unknown (" + adType + ")";
        }
    }

    /**
     * Frees what the ad's manager holds. closeFromPublisher is true when the app called
     * Talbezo.close().
     */
    public void close(boolean closeFromPublisher) {
        // Only the manager is released; the ad's own fields are left as they are.
        if (adManager != null) {
            adManager.finish();
        }
    }

    /**
     * Either inline markup or a url is enough; AdActivity then shows an end screen after the video
     * completes, or after a skip when the VAST allows it.
     */
    public boolean hasEndWebView() {
        return vast != null && (vast.endScreenData != null || vast.endScreenUrl != null);
    }

    /**
     * True when a top or bottom banner is given; AdActivity tests the top and bottom ones
     * separately when laying out the video.
     */
    public boolean hasBackgroundWebViews() {
        return vast != null && (vast.topScreenData != null || vast.topScreenUrl != null
                || vast.bottomWebviewData != null || vast.bottomWebviewUrl != null);
    }
}
