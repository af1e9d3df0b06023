/*
 * Plain public fields that the request reads; a null, -1 or 0 default stands for a value nobody
 * supplied.
 */
package com.talbezo.library;

/**
 * Optional properties of an ad request: who the user is and what to target.
 */
public class TalbezoAdProperties {

    // The app's own user id, the device id by default
    public String userId = null;

    // Filled by Talbezo.requestAd
    public String deviceId = null;

    public String trackingId = null;

    // Talbezo.GENDER_MALE or Talbezo.GENDER_FEMALE
    public String targetGender = null;

    // -1 when unknown
    public int targetAge = -1;

    public String target = null;

    // Filled by Talbezo.requestAd when the location permission is granted
    public double lat = 0;
    /**
     * Like lat, this stays 0 when no location was filled in.
     */
    public double lng = 0;
}
