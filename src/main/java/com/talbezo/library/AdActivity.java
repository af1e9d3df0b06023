/*
 * Takes the loaded ad from Talbezo.currentInstance when its request id matches the intent's
 * requestId extra, and places it in a full-screen black FrameLayout: the MRAID interstitial, the
 * HTML WebView, or a video column built in showVideo. For video, the prepared, completion and
 * error listeners drive startVideo, the progress runnable that tracks quartiles and reveals the
 * skip control every 250 ms, and videoCompleted, which ends in an end screen or closeAd. Every
 * path ends through closeAd, which runs once, stops posted work, tracks the close urls of a video
 * and reports Talbezo.adClosed before finishing. onPause and onResume pause and resume the video
 * and track both.
 */
package com.talbezo.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.talbezo.library.mraid.MRAIDInterstitial;
import com.talbezo.library.utils.Cache;
import com.talbezo.library.utils.SdkLog;
import com.talbezo.library.utils.Utils;
import com.talbezo.library.vast.Vast;

import java.util.ArrayList;

/**
 * Displays the loaded ad of the request whose id it is started with (Talbezo.show()): a VAST
 * video (types 1 and 5), an MRAID interstitial (type 2) or an HTML page (type 3). It reports the
 * ad started, its clicks, and its end with Talbezo.adClosed before finishing.
 */
public class AdActivity extends Activity {

    private static final String TAG = "AdActivity";
    /**
     * Period of the progress runnable in milliseconds, which bounds how late a quartile or the
     * skip control can appear.
     */
    private static final long PROGRESS_INTERVAL = 250;

    /**
     * Only the progress runnable is posted here; closeAd and onDestroy clear it so no tick runs on
     * a finished activity.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Ad ad = null;
    private FrameLayout layout = null;
    /**
     * Makes closeAd run once, so a second close, such as a Close click right after a video error,
     * does not report adClosed twice.
     */
    private boolean closed = false;
    private MRAIDInterstitial mraidInterstitial = null;
    private WebView webView = null;

    // VAST video
    private Vast vast = null;
    VideoView videoView = null;
    Button skipButton = null;
    WebView endScreen = null;
    /**
     * Keeps adStarted to one report should startVideo run again.
     */
    private boolean videoStarted = false;
    /**
     * Set only when onPause stopped a playing video, so onResume doesn't restart a video that the
     * skip dialog paused.
     */
    private boolean pausedByActivity = false;
    /**
     * Number of quartile url lists already sent, from 0 to 3; it only grows, so no list is sent
     * twice.
     */
    private int quartilesTracked = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which Android requires of window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Talbezo talbezo = Talbezo.currentInstance;
        long requestId = getIntent().getLongExtra("requestId", 0);
        // A stale request id or a missing ad finishes the activity without calling
        // Talbezo.adClosed, so the listener gets no close for it.
        if (talbezo == null || talbezo.requestId != requestId || talbezo.loadedAd == null) {
            SdkLog.e(TAG, "No loaded ad for request " + requestId);
            finish();
            return;
        }
        ad = talbezo.loadedAd;
        // A null or unknown orientation leaves the activity in its default orientation; equals is
        // called on the constant, so a null orientation is handled.
        if (Talbezo.ORIENTATION_PORTRAIT.equals(ad.orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (Talbezo.ORIENTATION_LANDSCAPE.equals(ad.orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        setContentView(layout);

        // The MRAID path needs the interstitial that loading prepared; without it the ad falls
        // through to the other branches and finally to closeAd.
        if (ad.adType == 2 && talbezo.mraidInterstitial != null) {
            mraidInterstitial = talbezo.mraidInterstitial;
            mraidInterstitial.show(this, layout);
            Button close = addCloseControl(new View.OnClickListener() {
                public void onClick(View v) {
                    mraidInterstitial.close(true);
                }
            });
            if (mraidInterstitial.closeButtonImage != null) {
                // The text is cleared so only the image shows; Device.find, which looks for the
                // text "Close", then does not find this control.
                close.setText("");
                close.setBackground(mraidInterstitial.closeButtonImage);
            }
            // MRAID and HTML ads report their start here, as soon as they are on screen; a video
            // reports its start in startVideo.
            Talbezo.adStarted(ad);
        } else if (ad.adType == 3 && talbezo.webView != null) {
            webView = talbezo.webView;
            talbezo.webViewInterface.setActivity(this);
            // A view can have only one parent and addView throws if it has one, so the WebView is
            // detached from wherever loading put it.
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            layout.addView(webView, matchParent());
            addCloseControl(new View.OnClickListener() {
                public void onClick(View v) {
                    closeAd(false);
                }
            });
            Talbezo.adStarted(ad);
        } else if ((ad.adType == 1 || ad.adType == 5) && ad.vast != null) {
            showVideo();
        } else {
            // Types with no display here, such as another network's ads, or a missing part close
            // at once, reported as not completed.
            SdkLog.e(TAG, "Ad of type " + ad.adTypeString() + " can't be displayed.");
            closeAd(false);
        }
    }

    /**
     * Ends the ad: reports it closed, completed being true when it ran to its end, and finishes.
     */
    public void closeAd(boolean completed) {
        if (closed) {
            return;
        }
        closed = true;
        // Clears the progress loop before finishing, so it cannot touch views after the activity
        // ends.
        handler.removeCallbacksAndMessages(null);
        if (vast != null) {
            // vast is set only by showVideo, so only video ads send close trackers.
            AdTracker.trackUrls(vast.closeTrackerUrls);
        }
        Talbezo.adClosed(ad, completed);
        finish();
    }

    /**
     * Opens the ad's click in the browser and tracks it.
     */
    public void openClickThrough(String url) {
        Utils.openUrl(this, url);
        Talbezo.adClicked(ad);
    }

    @Override
    public void onBackPressed() {
        // The ad ends through its own close or skip control.
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            pausedByActivity = true;
            // videoView is only created in showVideo, which also sets vast, so vast is non-null
            // here.
            AdTracker.trackUrls(vast.pauseTrackerUrls);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pausedByActivity) {
            pausedByActivity = false;
            videoView.start();
            AdTracker.trackUrls(vast.resumeTrackerUrls);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared again because the activity can be destroyed without closeAd, for example after
        // the early finish in onCreate.
        handler.removeCallbacksAndMessages(null);
        if (mraidInterstitial != null) {
            mraidInterstitial.destroy();
        }
        if (webView != null) {
            // The WebView of an HTML ad is destroyed along with the activity, so it cannot be
            // shown a second time.
            webView.destroy();
        }
        super.onDestroy();
    }

    private Button addCloseControl(View.OnClickListener onClick) {
        Button close = new Button(this);
        // Device.find looks the control up by this exact text.
        close.setText("Close");
        close.setOnClickListener(onClick);
        // Added after the content, so the FrameLayout draws it on top at the top-end corner.
        layout.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return close;
    }

    private static FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    //--------------------------------------------------------------------------
    // VAST video
    //--------------------------------------------------------------------------

    private void showVideo() {
        vast = ad.vast;
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        if (vast.topScreenData != null || vast.topScreenUrl != null) {
            // Weights 1 for each banner and 3 for the video share the height: with both banners
            // the video gets 3 of 5 parts, with one 3 of 4, with none all of it.
            column.addView(newWebView(vast.topScreenData, vast.topScreenUrl), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        FrameLayout videoFrame = new FrameLayout(this);
        videoView = new VideoView(this);
        videoFrame.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        column.addView(videoFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 3));
        if (vast.bottomWebviewData != null || vast.bottomWebviewUrl != null) {
            column.addView(newWebView(vast.bottomWebviewData, vast.bottomWebviewUrl), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        layout.addView(column, matchParent());

        skipButton = new Button(this);
        skipButton.setText("Skip");
        // Hidden until the progress runnable finds the skip offset passed.
        skipButton.setVisibility(View.GONE);
        skipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                askSkip();
            }
        });
        layout.addView(skipButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        videoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the first click-through url is opened; an empty list makes the click do
                // nothing.
                if (!vast.clickThroughUrls.isEmpty()) {
                    openClickThrough(vast.clickThroughUrls.get(0));
                }
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                startVideo();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                videoCompleted();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                SdkLog.e(TAG, "Video error " + what);
                closeAd(false);
                // Returning true stops MediaPlayer from also calling the completion listener, so
                // an error never counts as a completed view.
                return true;
            }
        });
        // Plays the cached local file for the media url that vast.getValidMediaFileUrl() picks.
        videoView.setVideoPath(Cache.getInstance(this).getFile(vast.getValidMediaFileUrl()).getAbsolutePath());
    }

    private WebView newWebView(String data, String url) {
        WebView view = new WebView(this);
        view.getSettings().setJavaScriptEnabled(true);
        view.setWebViewClient(new WebViewClient());
        // Inline markup wins over the url when both are given.
        if (data != null) {
            view.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
        } else {
            view.loadUrl(url);
        }
        return view;
    }

    private void startVideo() {
        videoView.start();
        if (!videoStarted) {
            videoStarted = true;
            Talbezo.adStarted(ad);
        }
        // Removed before posting, so only one progress loop runs even if startVideo is called
        // again.
        handler.removeCallbacks(progress);
        handler.post(progress);
    }

    private long videoDuration() {
        int duration = videoView.getDuration();
        // getDuration gives 0 or less before the player knows it, so the VAST duration is used
        // instead; if both are 0 progress does nothing.
        return duration > 0 ? duration : vast.getDurationMillis();
    }

    /**
     * Tracks the quartiles that the video has passed and shows the skip control once the skip
     * offset has passed.
     */
    private final Runnable progress = new Runnable() {
        public void run() {
            long duration = videoDuration();
            long position = videoView.getCurrentPosition();
            if (duration > 0) {
                // The quartile is position * 4 / duration capped at 3: at 10500 ms of 20000 ms it
                // is 2, so first-quartile and midpoint urls are sent.
                trackQuartilesUpTo((int) Math.min(3, position * 4 / duration));
                // skipOffset works as a percentage of the duration: with 25 and 20000 ms the skip
                // control appears from 5000 ms; a negative offset never shows it.
                if (vast.skipOffset >= 0 && position * 100 >= duration * vast.skipOffset) {
                    skipButton.setVisibility(View.VISIBLE);
                }
            }
            // Reposts itself until startVideo, videoCompleted, skip or closeAd removes it,
            // including while the skip dialog holds the video paused.
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    private void trackQuartilesUpTo(int quartile) {
        // Catches up on quartiles missed between ticks: a jump from 0 to 3 sends first, midpoint
        // and third in that order.
        while (quartilesTracked < quartile) {
            quartilesTracked++;
            ArrayList<String> urls = quartilesTracked == 1 ? vast.firstQuartileTrackerUrls
                    : quartilesTracked == 2 ? vast.midpointTrackerUrls : vast.thirdQuartileTrackerUrls;
            AdTracker.trackUrls(urls);
        }
    }

    private void videoCompleted() {
        handler.removeCallbacks(progress);
        // Sends any quartiles not yet tracked, so complete never goes out before all three.
        trackQuartilesUpTo(3);
        AdTracker.trackUrls(vast.completeTrackerUrls);
        skipButton.setVisibility(View.GONE);
        if (ad.hasEndWebView()) {
            // The completed flag passes to the end screen's Close control, which reports it when
            // the user closes.
            showEndScreen(true);
        } else {
            closeAd(true);
        }
    }

    /**
     * Skips the video; an incentive ad asks the user first.
     */
    private void askSkip() {
        if (!ad.isIncentive) {
            skip();
            return;
        }
        // Pausing doesn't set pausedByActivity, so the video only plays again through the dialog's
        // cancel button.
        videoView.pause();
        // The dialog can't be dismissed by back or an outside tap, so one of the two buttons
        // decides; null button texts fall back to the platform's OK and Cancel.
        new AlertDialog.Builder(this)
                .setMessage(ad.skipAlert)
                .setCancelable(false)
                .setPositiveButton(ad.skipValidate != null ? ad.skipValidate : getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        skip();
                    }
                })
                .setNegativeButton(ad.skipCancel != null ? ad.skipCancel : getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        videoView.start();
                    }
                })
                .show();
    }

    private void skip() {
        handler.removeCallbacks(progress);
        videoView.stopPlayback();
        skipButton.setVisibility(View.GONE);
        // An end screen after a skip needs both the VAST's permission and an end screen; either
        // way the ad is reported as not completed.
        if (vast.showEndScreenWhenSkipped && ad.hasEndWebView()) {
            showEndScreen(false);
        } else {
            closeAd(false);
        }
    }

    private void showEndScreen(final boolean completed) {
        // The end screen covers the whole layout, video included, and gets its own Close control
        // added above it.
        endScreen = newWebView(vast.endScreenData, vast.endScreenUrl);
        endScreen.setBackgroundColor(Color.WHITE);
        layout.addView(endScreen, matchParent());
        addCloseControl(new View.OnClickListener() {
            public void onClick(View v) {
                closeAd(completed);
            }
        });
    }
}
