package com.talbezo.library.utils;

/**
 * Library wide settings.
 */
public class Constants {

    /**
     * The ad server's address. It can be set before the first request with the system property
     * "talbezo.server"; every url the library sends to the ad server starts with it.
     */
    public static final String SERVER_URL = System.getProperty("talbezo.server", "https://ads.example");

    // Ads config requested with the device's params
    public static final String CONFIG_BASE_URL = SERVER_URL + "/tracking/ads_display.php";

    // Ads config requested in test ads mode
    public static final String DEBUG_CONFIG_BASE_URL = SERVER_URL + "/tracking/ads_test.php";

    // Internal events tracking
    public static final String TRACKING_URL = SERVER_URL + "/tracking/event.php";

    // Completed incentive ads tracking
    public static final String INCENTIVE_TRACKING_URL = SERVER_URL + "/tracking/incentive.php";

    // Test ads mode, see Talbezo.setTestAdsModeEnable
    public static boolean DEBUG = false;
}
