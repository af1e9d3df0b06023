/*
 * Tests the request path shared by every ad type: the config request and its query, early failures
 * that send nothing, empty or broken configs, priority batches where a failure moves on and the
 * first loaded ad wins, managers that throw, unknown types, localized skip texts, direct config
 * parsing, closing, test-ads mode and the debug-log switch. The publisher passed to request
 * selects a config file served by AdServerStandIn, or one added with serve.
 */
package com.talbezo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.talbezo.library.utils.SdkLog;
import com.talbezo.library.utils.UserInfos;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

import example.Device;

public class RequestAdTest extends AdTestCase {

    @Test
    public void requestSendsPropertiesLoadsTheAdAndTracksIt() throws Exception {
        TalbezoAdProperties properties = new TalbezoAdProperties();
        properties.userId = "user-7";
        properties.targetAge = 41;
        properties.targetGender = Talbezo.GENDER_FEMALE;
        Talbezo ad = request("html", properties);

        awaitCall("adLoaded");
        // The first server request is the config fetch, made before any tracking.
        String config = server.getRequests().get(0);
        assertTrue(config, config.startsWith("/tracking/ads_display.php?"));
        assertTrue(config, config.contains("n=html"));
        assertTrue(config, config.contains("p_userid=user-7"));
        assertTrue(config, config.contains("p_age=41"));
        assertTrue(config, config.contains("p_gender=female"));
        assertEquals(3, ad.loadedAd.adType);
        awaitRequest("type=3&event=1");
        awaitRequest("type=3&event=2");
    }

    @Test
    public void earlyFailuresReportUnavailableWithoutRequesting() throws Exception {
        request("");
        awaitCall("adUnavailable: Invalid Talbezo publisher id.");

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next request fails before it reaches the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        request("html");
        awaitCall("adUnavailable: Can't request Talbezo ad: no internet connection.");

        // The loop runs a little longer so that a late request would show up before the empty-log
        // check.
        Device.runUntil(() -> false, 200);
        assertTrue(server.getRequests().toString(), server.getRequests().isEmpty());
    }

    @Test
    public void emptyOrMissingConfigReportsUnavailable() throws Exception {
        request("nothing");
        awaitCall(UNAVAILABLE);

        // Unclosed XML produces a reason different from UNAVAILABLE, so a parse failure takes its
        // own path.
        serve("broken.xml", "<ads><ad type=\"1\">");
        request("broken");
        awaitCall("adUnavailable: Didn't get any ad from Talbezo, please check your logs for errors.");
    }

    @Test
    public void failingPriorityLoadsTheNextBatch() throws Exception {
        // The unknown network has priority 1 and fails, the HTML ad of priority 2 loads after it.
        Talbezo ad = request("waterfall");
        awaitCall("adLoaded");
        assertEquals(3, ad.loadedAd.adType);
        awaitRequest("type=4&event=4");
    }

    @Test
    public void firstLoadedAdOfTheBatchIsKeptAndTheOthersDropped() throws Exception {
        // Both pages finish loading before the loader handles either.
        serve("parallel.xml", "<ads><ad type=\"3\" priority=\"1\" parallel=\"true\"><html>first</html></ad>"
                + "<ad type=\"3\" priority=\"1\"><html>second</html></ad></ads>");
        // Both ads share priority 1 and so form one batch, and only the first is marked parallel.
        // The test expects the first to be kept and the second dropped.
        Talbezo ad = request("parallel");
        awaitCall("adLoaded");
        assertEquals("first", ad.loadedAd.html);
        // Awaits the tracking request this test ties to the dropped ad of the batch.
        awaitRequest("type=3&event=6");
        // A single adLoaded, even though both pages loaded.
        assertEquals(1, calls.size());
    }

    @Test
    public void managerThatThrowsWhileStartingIsUnavailableAtOnce() throws Exception {
        // The placement doesn't parse as a number; the manager's own timer would only end it later.
        serve("throws.xml", "<ads><ad type=\"4\" timeout=\"300\" network=\"inmobi\" inMobiId=\"a\" inMobiPlacement=\"abc\"/></ads>");
        request("throws");
        awaitRequest("type=4&event=4");
        awaitCall(UNAVAILABLE);
        // 600 ms outlasts the ad's 300 ms timeout, so a second callback from the manager's timer
        // would be counted here.
        Device.runUntil(() -> false, 600);
        assertEquals(1, calls.size());
        assertTrue(server.getRequests().toString(), server.getRequests().stream().noneMatch(r -> r.contains("event=5")));
    }

    @Test
    public void unknownAdTypeIsUnavailable() throws Exception {
        // Type 9 matches no ad manager, and its tracking still carries it as type=9.
        serve("unknown.xml", "<ads><ad type=\"9\" priority=\"1\"/></ads>");
        request("unknown");
        awaitCall(UNAVAILABLE);
        awaitRequest("type=9&event=4");
    }

    @Test
    public void skipTextsFollowTheDeviceLanguageWithTheDefaultAsFallback() throws Exception {
        // Stores a device language for the vast publisher in UserInfos. The finally block puts en
        // back so later tests see the default.
        UserInfos.getInfos(activity, "vast").put(AdRequester.languageSettings, "fr");
        try {
            Talbezo ad = request("vast");
            awaitCall("adLoaded");
            assertEquals("Passer la vidéo et perdre votre récompense ?", ad.loadedAd.skipAlert);
            assertEquals("Passer", ad.loadedAd.skipValidate);

            // de is expected to have no skip texts of its own, so the default texts come back.
            UserInfos.getInfos(activity, "vast").put(AdRequester.languageSettings, "de");
            calls.clear();
            ad = request("vast");
            awaitCall("adLoaded");
            assertEquals("Skip the video and lose your reward?", ad.loadedAd.skipAlert);
            assertEquals("Keep watching", ad.loadedAd.skipCancel);
        } finally {
            UserInfos.getInfos(activity, "vast").put(AdRequester.languageSettings, "en");
        }
    }

    @Test
    public void configParserReadsEveryAdWithItsFields() throws Exception {
        // Parses an XML string directly, with no request involved.
        ArrayList<Ad> ads = new AdConfigParser().parse("<ads>"
                + "<ad type=\"2\" priority=\"3\" parallel=\"true\" timeout=\"500\" orientation=\"landscape\" okAdExpression=\"ok\" customLoadingCallbacks=\"true\">"
                + "<mraid><![CDATA[<p>ad</p>]]></mraid><skipAlert lang=\"fr\">Passer ?</skipAlert></ad>"
                + "<ad type=\"4\" network=\"vidcoin\" vidCoinId=\"app\" vidCoinPlacement=\"place\" incentive=\"true\"/></ads>");
        assertEquals(2, ads.size());
        Ad mraid = ads.get(0);
        assertEquals(3, mraid.loadingPriority);
        assertTrue(mraid.loadInParallel);
        assertEquals(500, mraid.loadingTimeout);
        assertEquals("landscape", mraid.orientation);
        assertEquals("<p>ad</p>", mraid.mraid);
        assertEquals("ok", mraid.okAdExpression);
        assertTrue(mraid.mraidCustomLoadingCallbacks);
        assertEquals("Passer ?", mraid.skipAlertMap.get("fr"));
        assertFalse(mraid.skipAlertMap.containsKey(""));
        Ad vidCoin = ads.get(1);
        assertEquals("place", vidCoin.vidCoinPlacement);
        assertTrue(vidCoin.isIncentive);
        // loadInParallel defaults to false when the attribute is absent.
        assertFalse(vidCoin.loadInParallel);
    }

    @Test
    public void closeDropsTheLoadedAdSoShowOnlyLogs() throws Exception {
        Talbezo ad = request("html");
        awaitCall("adLoaded");
        Talbezo.close();
        // close clears loadedAd, so show has nothing to start and no activity is launched.
        assertNull(ad.loadedAd);
        ad.show();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void testAdsModeRequestsTheTestConfig() throws Exception {
        Talbezo.setTestAdsModeEnable(true);
        request("html");
        awaitCall("adLoaded");
        // Test mode swaps the config path and sends no query string, as the exact match shows.
        assertEquals("/tracking/ads_test.php", server.getRequests().get(0));
    }

    @Test
    public void debugLogsSwitchBetweenTestAndProductionLevels() {
        Talbezo.setDebugLogsEnable(true);
        SdkLog.d("Test", "shown");
        Talbezo.setDebugLogsEnable(false);
        SdkLog.d("Test", "hidden");
        SdkLog.e("Test", "error");
        ArrayList<String> logged = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Talbezo Test")) {
            logged.add(item.type + " " + item.msg);
        }
        // Expected: the debug line logged while debug logs were on, nothing while off, and the
        // error even while off. Each item is the numeric Log level, then the message, under the
        // tag "Talbezo Test".
        assertEquals("[" + Log.DEBUG + " shown, " + Log.ERROR + " error]", logged.toString());
    }
}
