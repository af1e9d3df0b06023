/*
 * Picks the manager for an external ad by matching the ad's network string against the three
 * names.
 */
package com.talbezo.library.external;

import com.talbezo.library.Ad;
import com.talbezo.library.AdManager;

/**
 * The other ad networks that type 4 ads come from.
 */
public class ExternalAdNetworks {

    public static final String INMOBI = "inmobi";
    public static final String UNITY = "unity";
    public static final String VIDCOIN = "vidcoin";

    /**
     * The manager of the network that the ad's config names, or null for an unknown or missing
     * network.
     */
    public static AdManager getExternalAdManager(Ad ad) {
        // Calling equals on the constant keeps a null network from throwing. Each call builds a
        // new manager, so no state is shared between ads.
        if (INMOBI.equals(ad.network)) {
            return new InMobiAdManager();
        } else if (UNITY.equals(ad.network)) {
            return new UnityAdManager();
        } else if (VIDCOIN.equals(ad.network)) {
            return new VidCoinAdManager();
        }
        return null;
    }
}
