package com.talbezo.library;

import static org.junit.Assert.assertEquals;

import com.vidcoin.sdkandroid.VidCoin;
import com.vidcoin.sdkandroid.core.VidCoinBase;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;

public class ExternalAdTest extends AdTestCase {

    private void showThrough(String publisher) throws Exception {
        Talbezo ad = request(publisher);
        awaitCall("adLoaded");
        ad.show();
        awaitCall("adClosed(true)");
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
    public void networkThatNeverGetsReadyTimesOut() throws Exception {
        serve("late.xml", "<ads><ad type=\"4\" timeout=\"100\" network=\"vidcoin\" vidCoinId=\"\" vidCoinPlacement=\"p\"/></ads>");
        request("late");
        awaitCall(UNAVAILABLE);
        awaitRequest("type=4&event=5");
    }
}
