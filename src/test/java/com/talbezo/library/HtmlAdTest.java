/*
 * Tests HTML ads of type 3 end to end. The page loads from the server, the shown AdActivity hosts
 * the same WebView, and the page's TalbezoAd bridge is called directly to click and close. It also
 * checks that the native Close button ends the ad as not completed, and that a failing, missing or
 * silent page reports unavailable.
 */
package com.talbezo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import com.talbezo.library.webview.WebViewInterface;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import example.Device;

public class HtmlAdTest extends AdTestCase {

    @Test
    public void htmlAdShowsTracksItsClickAndClosesFromThePage() throws Exception {
        Talbezo ad = request("html");
        awaitCall("adLoaded");
        assertEquals(server.getAddress() + "/html-ad.html", shadowOf(ad.webView).getLastLoadedUrl());
        ad.show();
        AdActivity adActivity = Device.startAdActivity();
        assertEquals(adActivity.getWindow().getDecorView(), ad.webView.getRootView());

        // The bridge is taken from the WebView's shadow, so the test calls the same object the
        // page's JavaScript would.
        WebViewInterface bridge = (WebViewInterface) shadowOf(ad.webView).getJavascriptInterface(WebViewInterface.NAME);
        bridge.click(server.getAddress() + "/landing.html");
        // click only posts to the main looper, so the loop runs briefly before the started intent
        // is read.
        Device.runUntil(() -> false, 100);
        assertEquals(server.getAddress() + "/landing.html", shadowOf(adActivity).getNextStartedActivity().getDataString());
        awaitRequest("type=3&event=8");

        bridge.close();
        awaitCall("adClosed(true)");
        assertEquals(Arrays.asList("adLoaded", "adStarted", "adClosed(true)"), calls);
        assertTrue(adActivity.isFinishing());
    }

    @Test
    public void closeControlEndsTheAdNotCompleted() throws Exception {
        Talbezo ad = request("html");
        awaitCall("adLoaded");
        ad.show();
        AdActivity adActivity = Device.startAdActivity();
        Device.find(adActivity.getWindow().getDecorView(), Button.class, "Close").performClick();
        awaitCall("adClosed(false)");
        awaitRequest("type=3&event=9");
    }

    @Test
    public void pageThatFailsOrIsMissingIsUnavailable() throws Exception {
        request("html-broken");
        awaitCall(UNAVAILABLE);
        awaitRequest("type=3&event=4");

        calls.clear();
        // A type 3 ad with neither html nor url fails WebViewAdManager's html-or-url check at
        // once.
        serve("nopage.xml", "<ads><ad type=\"3\"/></ads>");
        request("nopage");
        awaitCall(UNAVAILABLE);
    }

    @Test
    public void slowPageTimesOut() throws Exception {
        // The page's server takes the connection but never answers.
        try (ServerSocket silentServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket has a backlog of 1 on loopback, so connections are queued but nothing is
            // ever read or written. Only the ad's timeout of 1 can end the load.
            serve("slow.xml", "<ads><ad type=\"3\" timeout=\"1\" url=\"http://" + silentServer.getInetAddress().getHostAddress()
                    + ":" + silentServer.getLocalPort() + "/html-ad.html\"/></ads>");
            request("slow");
            awaitCall(UNAVAILABLE);
            awaitRequest("type=3&event=5");
        }
    }
}
