/*
 * Tests network ads of type 4 for InMobi, Unity and VidCoin through the full request path. It also
 * calls the InMobi and Unity managers directly to check timeouts and first-outcome handling.
 * showThrough requests an ad, shows it, waits for a completed close, then checks the exact
 * callback order and the tracking requests. The direct manager tests use their own listener that
 * records outcomes, and a 50 ms loading timeout, so the manager's timer fires during the test's
 * sleep.
 */
package com.talbezo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talbezo.library.external.InMobiAdManager;
import com.talbezo.library.external.UnityAdManager;
import com.unity3d.ads.UnityAds;
import com.vidcoin.sdkandroid.VidCoin;
import com.vidcoin.sdkandroid.core.VidCoinBase;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import example.Device;

public class ExternalAdTest extends AdTestCase {

    private void showThrough(String publisher) throws Exception {
        Talbezo ad = request(publisher);
        awaitCall("adLoaded");
        ad.show();
        awaitCall("adClosed(true)");
        // The list must equal exactly these three entries in this order, so a duplicate or stray
        // callback fails the test.
        assertEquals(Arrays.asList("adLoaded", "adStarted", "adClosed(true)"), calls);
        awaitRequest("type=4&event=7");
        awaitRequest("type=4&event=10");
    }

    @Test
    public void inMobiAdIsRewarded() throws Exception {
        showThrough("inmobi");
        awaitRequest("/tracking/incentive.php?");
    }

    @Test
    public void unityAdCompletes() throws Exception {
        showThrough("unity");
    }

    @Test
    public void vidCoinAdReportsItsRewardWithTheUser() throws Exception {
        TalbezoAdProperties properties = new TalbezoAdProperties();
        properties.userId = "player-1";
        properties.targetAge = 20;
        properties.targetGender = Talbezo.GENDER_MALE;
        Talbezo ad = request("vidcoin", properties);
        awaitCall("adLoaded");
        assertEquals("player-1", VidCoin.getInstance().getUserInfos().get(VidCoinBase.VCUserInfos.VC_USER_APP_ID));
        // The expected birth year is computed as the current calendar year minus targetAge 20,
        // compared as a string.
        assertEquals("" + (Calendar.getInstance().get(Calendar.YEAR) - 20), VidCoin.getInstance().getUserInfos().get(VidCoinBase.VCUserInfos.VC_USER_BIRTH_YEAR));
        assertEquals("VC_USER_GENDER_MALE", VidCoin.getInstance().getUserInfos().get(VidCoinBase.VCUserInfos.VC_USER_GENDER));
        ad.show();
        awaitCall("adClosed(true)");
        awaitRequest("/tracking/incentive.php?");
        awaitRequest("amount=" + VidCoin.REWARD);
        awaitRequest("user=player-1");
    }

    @Test
    public void missingIdsOrUnknownNetworkAreUnavailable() throws Exception {
        request("inmobi-noids");
        awaitCall(UNAVAILABLE);
        awaitRequest("type=4&event=4");

        calls.clear();
        request("network-unknown");
        awaitCall(UNAVAILABLE);
    }

    @Test
    public void unityWithoutIdIsUnavailableOnlyOnce() throws Exception {
        serve("unity-noid.xml", "<ads><ad type=\"4\" timeout=\"200\" network=\"unity\"/></ads>");
        request("unity-noid");
        awaitCall(UNAVAILABLE);
        // This 500 ms wait outlasts the ad's 200 ms timeout, so a second report from the timer
        // would show up in the checks below.
        Device.runUntil(() -> false, 500);
        assertEquals(Arrays.asList(UNAVAILABLE), calls);
        // event=5 is the request the time-out tests await, so none may follow this early
        // unavailable.
        assertTrue(server.getRequests().toString(), server.getRequests().stream().noneMatch(r -> r.contains("event=5")));
    }

    /**
     * Copy-on-write, so the list can be read while another thread adds to it.
     */
    private final List<String> outcomes = new CopyOnWriteArrayList<String>();
    private final AdManager.AdLoadingListener loadingListener = new AdManager.AdLoadingListener() {
        public void onAdLoaded(Ad ad) { outcomes.add("loaded"); }
        public void onAdUnavailable(Ad ad) { outcomes.add("unavailable " + ad.loadingStatus); }
    };

    private Ad networkAd(String network) {
        Ad ad = new Ad();
        ad.adType = 4;
        // 50 ms is far below the 300 ms sleeps in the tests, so the timer has fired before the
        // looper runs.
        ad.loadingTimeout = 50;
        ad.network = network;
        // Ids for both networks are filled in, so the same helper serves InMobi and Unity.
        ad.inMobiId = "account";
        ad.inMobiPlacement = "1";
        ad.unityId = "game";
        return ad;
    }

    @Test
    public void inMobiLoadAfterTheTimeOutIsIgnored() throws Exception {
        // The timer fires before the main looper runs InMobi's load.
        new InMobiAdManager().requestAd(activity, networkAd("inmobi"), loadingListener);
        // Sleeping without running the looper lets the timer fire first. runUntil then runs the
        // queued load, whose result must be dropped.
        Thread.sleep(300);
        Device.runUntil(() -> false, 200);
        assertEquals(Arrays.asList("unavailable 3"), outcomes);
    }

    @Test
    public void unityReportsItsFirstOutcomeOnly() throws Exception {
        // The timer finds the placement ready and Unity says so too, before either is handled.
        UnityAdManager manager = new UnityAdManager();
        manager.requestAd(activity, networkAd("unity"), loadingListener);
        Thread.sleep(300);
        Device.runUntil(() -> false, 200);
        // An error that comes after the load must not add a second outcome.
        manager.onUnityAdsError(UnityAds.UnityAdsError.SHOW_ERROR, "error after the load");
        Device.runUntil(() -> false, 200);
        assertEquals(Arrays.asList("loaded"), outcomes);
    }

    @Test
    public void networkThatNeverGetsReadyTimesOut() throws Exception {
        // With an empty vidCoinId and a 100 ms timeout, VidCoin never becomes ready, so the
        // loader's timeout ends the request.
        serve("late.xml", "<ads><ad type=\"4\" timeout=\"100\" network=\"vidcoin\" vidCoinId=\"\" vidCoinPlacement=\"p\"/></ads>");
        request("late");
        awaitCall(UNAVAILABLE);
        awaitRequest("type=4&event=5");
    }
}
