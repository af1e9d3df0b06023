/*
 * Stand-in for the InMobi SDK, an ad service that can't be had here: only the members that
 * InMobiAdManager calls. It shows no real ad.
 */
package com.inmobi.sdk;

import android.app.Activity;

public class InMobiSdk {

    private static String accountId = null;

    public static void init(Activity activity, String accountId) {
        InMobiSdk.accountId = accountId;
    }

    public static boolean isInitialized() {
        return accountId != null && !accountId.isEmpty();
    }
}
