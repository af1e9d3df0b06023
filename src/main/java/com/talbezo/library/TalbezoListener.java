package com.talbezo.library;

/**
 * The app's listener of one ad request. Every call comes on the UI thread.
 */
public interface TalbezoListener {

    /**
     * The ad can be shown with Talbezo.show().
     */
    void adLoaded();

    /**
     * No ad could be loaded.
     */
    void adUnavailable(String reason);

    /**
     * The ad is displayed.
     */
    void adStarted();

    /**
     * The ad has been closed, completed being true when the user saw it to its end.
     */
    void adClosed(boolean completed);
}
