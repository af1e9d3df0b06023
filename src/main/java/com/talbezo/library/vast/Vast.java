/*
 * Public fields that the parser fills. The tracker lists are read by AdTracker, and the media
 * files are filtered here to the first one that can be played.
 */
package com.talbezo.library.vast;

import java.util.ArrayList;

/**
 * What VastParser read of a VAST, its Wrappers included.
 */
public class Vast {

    /**
     * Every list starts empty, not null, so callers can loop over it with no check.
     */
    public ArrayList<String> impressionTrackerUrls = new ArrayList<String>();
    public ArrayList<String> startTrackerUrls = new ArrayList<String>();
    public ArrayList<String> firstQuartileTrackerUrls = new ArrayList<String>();
    public ArrayList<String> midpointTrackerUrls = new ArrayList<String>();
    public ArrayList<String> thirdQuartileTrackerUrls = new ArrayList<String>();
    public ArrayList<String> completeTrackerUrls = new ArrayList<String>();
    public ArrayList<String> pauseTrackerUrls = new ArrayList<String>();
    public ArrayList<String> resumeTrackerUrls = new ArrayList<String>();
    public ArrayList<String> closeTrackerUrls = new ArrayList<String>();
    public ArrayList<String> clickThroughUrls = new ArrayList<String>();
    public ArrayList<String> clickTrackingUrls = new ArrayList<String>();
    public ArrayList<MediaUrl> mediaFileUrls = new ArrayList<MediaUrl>();

    // hh:mm:ss or hh:mm:ss.mmm
    public String duration = null;
    // Percentage of the video after which it can be skipped, -1 when it can't
    public int skipOffset = -1;

    // The web views shown after the video and beside it: their html, or their url
    public String endScreenData = null;
    public String endScreenUrl = null;
    public String topScreenData = null;
    public String topScreenUrl = null;
    public String bottomWebviewData = null;
    public String bottomWebviewUrl = null;
    public boolean showEndScreenWhenSkipped = false;

    /**
     * Valid means at least one playable media file. The order of mediaFileUrls decides which file
     * is used.
     */
    public boolean isValid() {
        return getValidMediaFileUrl() != null;
    }

    /**
     * The url of the first media file that Android can play, or null.
     */
    public String getValidMediaFileUrl() {
        for (MediaUrl mediaUrl : mediaFileUrls) {
            if (mediaUrl.isPlayable()) {
                return mediaUrl.getUrl();
            }
        }
        return null;
    }

    /**
     * The duration in milliseconds, 0 when unknown.
     */
    public long getDurationMillis() {
        if (duration == null) {
            return 0;
        }
        try {
            // Each part multiplies the running total by 60. For "00:01:30.500" the steps are 0,
            // then 1, then 90.5, which gives 90500. "45" alone gives 45000.
            String[] parts = duration.trim().split(":");
            double seconds = 0;
            for (String part : parts) {
                seconds = seconds * 60 + Double.parseDouble(part);
            }
            // The cast truncates, so any fraction below a millisecond is dropped.
            return (long) (seconds * 1000);
        } catch (NumberFormatException e) {
            // An empty or non-numeric part, as in "" or "1:xx", gives 0, the same as an unknown
            // duration.
            return 0;
        }
    }
}
