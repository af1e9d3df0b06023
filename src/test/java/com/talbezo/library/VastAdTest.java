/*
 * Tests VAST video ads of type 1. It covers showing in AdActivity with the video driven through
 * its shadow, and tracking of quartile, click, pause and close events. It also covers the end
 * screen and the skip flow with its confirmation, plus direct VastParser checks of wrapper
 * merging, skip offset and background sources. showLoadedAd requests an ad, shows it, starts the
 * activity and calls onPrepared by hand, because Robolectric does not prepare media itself.
 */
package com.talbezo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.talbezo.library.vast.Vast;
import com.talbezo.library.vast.VastParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

import example.Device;

public class VastAdTest extends AdTestCase {

    private AdActivity showLoadedAd(String publisher) throws Exception {
        Talbezo ad = request(publisher);
        awaitCall("adLoaded");
        ad.show();
        AdActivity adActivity = Device.startAdActivity();
        // Calling the prepared listener by hand starts the ad as if the video had finished
        // loading.
        shadowOf(adActivity.videoView).getOnPreparedListener().onPrepared(null);
        return adActivity;
    }

    @Test
    public void vastAdPlaysToItsEndAndTracksEveryEvent() throws Exception {
        AdActivity adActivity = showLoadedAd("vast");
        assertEquals(Arrays.asList("adLoaded", "adStarted"), calls);
        assertTrue(shadowOf(adActivity.videoView).getVideoPath().endsWith("ad.mp4"));

        // Completion shows the end screen rather than closing, and its Close button ends the ad as
        // completed.
        shadowOf(adActivity.videoView).getOnCompletionListener().onCompletion(null);
        assertNotNull(adActivity.endScreen);
        Device.find(adActivity.getWindow().getDecorView(), android.widget.Button.class, "Close").performClick();
        awaitCall("adClosed(true)");
        assertTrue(adActivity.isFinishing());
        // The media fetch and every tracker must reach the server; their order is not checked.
        for (String event : new String[] {"/ad.mp4", "e=impression", "e=start", "e=firstQuartile", "e=midpoint",
                "e=thirdQuartile", "e=complete", "e=close", "type=1&event=1", "type=1&event=2", "type=1&event=7", "type=1&event=10"}) {
            awaitRequest(event);
        }
    }

    @Test
    public void vastWithoutPlayableMediaIsUnavailable() throws Exception {
        request("vast-novideo");
        awaitCall(UNAVAILABLE);
        awaitRequest("type=1&event=4");
    }

    @Test
    public void wrapperAddsTheWrappedInLine() {
        Vast vast = new VastParser().getVast(server.getAddress() + "/vast-wrapper-ad.xml");
        // The wrapper's data is merged with the ad it wraps: the media comes from the inline ad,
        // and impressions come from both, with the wrapper's first.
        assertEquals(server.getAddress() + "/ad.mp4", vast.getValidMediaFileUrl());
        assertEquals(Arrays.asList(server.getAddress() + "/tracking/vast?e=wrapperImpression", server.getAddress() + "/tracking/vast?e=impression"),
                vast.impressionTrackerUrls);
        assertEquals(25, vast.skipOffset);
        assertTrue(vast.showEndScreenWhenSkipped);
        assertEquals(10000, vast.getDurationMillis());
    }

    @Test
    public void absoluteSkipOffsetIsIgnoredAndEndScreenFollowsTheMediaFile() throws Exception {
        serve("end.xml", "<VAST><Ad><InLine><Creatives><Creative><Linear skipoffset=\"00:00:05\"><MediaFiles>"
                + "<MediaFile>" + server.getAddress() + "/b.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives>"
                + "<Background><Source placement=\"end\" type=\"data\" value=\"a.mp4\">for a</Source>"
                + "<Source placement=\"end\" type=\"url\" value=\"b.mp4\">http://end/b</Source>"
                + "<Source placement=\"end\" type=\"data\">default</Source>"
                + "<Source placement=\"top\" type=\"data\" value=\"b.mp4\">top b</Source></Background></InLine></Ad></VAST>");
        Vast vast = new VastParser().getVast(server.getAddress() + "/end.xml");
        // A skipoffset in hh:mm:ss form is not taken, which leaves -1.
        assertEquals(-1, vast.skipOffset);
        // Background sources are chosen by the media file. This ad plays b.mp4, so the end source
        // for a.mp4 is skipped and the url source for b.mp4 wins over the default data. The top
        // placement takes its own b.mp4 data.
        assertNull(vast.endScreenData);
        assertEquals("http://end/b", vast.endScreenUrl);
        assertEquals("top b", vast.topScreenData);

        serve("default.xml", "<VAST><Ad><InLine><Creatives><Creative><Linear><MediaFiles>"
                + "<MediaFile>" + server.getAddress() + "/c.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives>"
                + "<Background><Source placement=\"end\" type=\"data\" value=\"a.mp4\">for a</Source>"
                + "<Source placement=\"end\" type=\"data\">default</Source></Background></InLine></Ad></VAST>");
        vast = new VastParser().getVast(server.getAddress() + "/default.xml");
        // No source names c.mp4, so the end placement falls back to the data source with no value,
        // and top gets nothing.
        assertEquals("default", vast.endScreenData);
        assertNull(vast.topScreenData);
    }

    @Test
    public void skipAppearsOnceTheOffsetHasPassed() throws Exception {
        AdActivity adActivity = showLoadedAd("vast");
        // The two seeks bracket 2500 ms, a quarter of a 10000 ms video. Both the skip button and
        // firstQuartile are expected to change between them.
        adActivity.videoView.seekTo(2000);
        // Runs posted main-thread work over 300 ms of looper time before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, adActivity.skipButton.getVisibility());
        awaitRequest("e=start");
        // Counted rather than awaited: at 2000 ms the quartile must not have been sent yet.
        assertEquals(0, server.getRequests().stream().filter(r -> r.contains("e=firstQuartile")).count());

        adActivity.videoView.seekTo(2600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, adActivity.skipButton.getVisibility());
        awaitRequest("e=firstQuartile");
    }

    @Test
    public void incentiveSkipAsksFirstAndEndsNotCompleted() throws Exception {
        AdActivity adActivity = showLoadedAd("vast");
        // At 5000 ms the skip button is past its offset, as the test above shows from 2600 ms.
        adActivity.videoView.seekTo(5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        adActivity.skipButton.performClick();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Skipping an incentive ad asks first, using the English skip texts that RequestAdTest
        // checks.
        assertEquals("Skip the video and lose your reward?", shadowOf(alert).getMessage().toString());
        assertEquals("Keep watching", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Cancelling keeps the ad running, so playback must still be on.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adActivity.videoView.isPlaying());

        adActivity.skipButton.performClick();
        alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming ends playback without completion, which is why adClosed(false) follows.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sample VAST shows its end screen when skipped.
        assertNotNull(adActivity.endScreen);
        Device.find(adActivity.getWindow().getDecorView(), android.widget.Button.class, "Close").performClick();
        awaitCall("adClosed(false)");
        awaitRequest("type=1&event=9");
    }

    @Test
    public void clickOpensTheClickThroughAndTracksIt() throws Exception {
        AdActivity adActivity = showLoadedAd("vast");
        // A tap on the video opens the click-through url and sends its click trackers.
        adActivity.videoView.performClick();
        assertEquals(server.getAddress() + "/landing.html", shadowOf(adActivity).getNextStartedActivity().getDataString());
        awaitRequest("e=click");
        awaitRequest("type=1&event=8");
    }

    @Test
    public void pauseAndResumeOfTheActivityAreTracked() throws Exception {
        Talbezo ad = request("vast");
        awaitCall("adLoaded");
        ad.show();
        // Built from the intent that show started, so the controller can pause and resume the
        // activity.
        ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        shadowOf(controller.get().videoView).getOnPreparedListener().onPrepared(null);
        controller.pause();
        awaitRequest("e=pause");
        controller.resume();
        awaitRequest("e=resume");
        // Resume restarts playback as well as tracking it.
        assertTrue(controller.get().videoView.isPlaying());
    }
}
