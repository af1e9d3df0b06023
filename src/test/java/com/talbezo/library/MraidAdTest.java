/*
 * Tests MRAID ads of type 2. Their WebView carries a JavaScript interface named mraidBridge, which
 * the tests call as the creative would. The tests cover markup given inline or fetched from a url,
 * show and close from the creative or the Close button, rejection through the config's
 * expressions, a missing markup url, and custom loading callbacks where the creative itself
 * reports loaded or noAd. Renderer.lastWebView, from the shadow configured on AdTestCase, is
 * polled to reach the WebView of the ad being loaded.
 */
package com.talbezo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Button;

import com.talbezo.library.mraid.MRAIDInterstitial;

import org.junit.Test;

import java.util.Arrays;

import example.Device;
import example.Renderer;

public class MraidAdTest extends AdTestCase {

    private MRAIDInterstitial.Bridge bridge(WebView webView) {
        return (MRAIDInterstitial.Bridge) shadowOf(webView).getJavascriptInterface("mraidBridge");
    }

    @Test
    public void mraidAdShowsAndClosesFromTheCreative() throws Exception {
        Talbezo ad = request("mraid");
        awaitCall("adLoaded");
        WebView webView = ad.mraidInterstitial.getWebView();
        // Inline markup is loaded with the asset folder as its base URL, so relative references
        // resolve against the app's assets.
        assertEquals("file:///android_asset/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        ad.show();
        AdActivity adActivity = Device.startAdActivity();
        assertEquals(adActivity.getWindow().getDecorView(), webView.getRootView());

        bridge(webView).open(server.getAddress() + "/landing.html");
        Device.runUntil(() -> false, 100);
        assertEquals(server.getAddress() + "/landing.html", shadowOf(adActivity).getNextStartedActivity().getDataString());
        bridge(webView).close();
        awaitCall("adClosed(true)");
        assertEquals(Arrays.asList("adLoaded", "adStarted", "adClosed(true)"), calls);
        assertTrue(adActivity.isFinishing());
        awaitRequest("type=2&event=8");
        awaitRequest("type=2&event=10");
    }

    @Test
    public void markupFromUrlClosesWithTheControl() throws Exception {
        Talbezo ad = request("mraid-url");
        awaitCall("adLoaded");
        assertTrue(shadowOf(ad.mraidInterstitial.getWebView()).getLastLoadDataWithBaseURL().data.contains("from its url"));
        ad.show();
        AdActivity adActivity = Device.startAdActivity();
        Device.find(adActivity.getWindow().getDecorView(), Button.class, "Close").performClick();
        awaitCall("adClosed(false)");
        awaitRequest("type=2&event=9");
    }

    @Test
    public void rejectedOrMissingMarkupIsUnavailable() throws Exception {
        request("mraid-rejected");
        awaitCall(UNAVAILABLE);
        awaitRequest("type=2&event=3");

        calls.clear();
        // The fetched markup is checked against noAdExpression, and this test expects a match that
        // makes the ad unavailable.
        serve("noad.xml", "<ads><ad type=\"2\" mraidUrl=\"" + server.getAddress() + "/mraid-ad.html\" noAdExpression=\"Sample\"/></ads>");
        request("noad");
        awaitCall(UNAVAILABLE);

        calls.clear();
        serve("missing.xml", "<ads><ad type=\"2\" mraidUrl=\"" + server.getAddress() + "/nowhere.html\"/></ads>");
        request("missing");
        awaitCall(UNAVAILABLE);
        awaitRequest("type=2&event=4");
    }

    @Test
    public void customLoadingCallbacksWaitForTheCreative() throws Exception {
        // Two ads, both with custom callbacks. The second has priority 2, so it is tried only
        // after the first reports noAd.
        serve("custom.xml", "<ads><ad type=\"2\" customLoadingCallbacks=\"true\"><mraid>ad</mraid></ad>"
                + "<ad type=\"2\" priority=\"2\" customLoadingCallbacks=\"true\"><mraid>ad</mraid></ad></ads>");
        // Cleared so the wait below can only see a WebView made for this request.
        Renderer.lastWebView = null;
        request("custom");
        Device.runUntil(() -> Renderer.lastWebView != null && shadowOf(Renderer.lastWebView).getJavascriptInterface("mraidBridge") != null, 5000);
        WebView first = Renderer.lastWebView;
        // With custom callbacks the loader waits for the creative, so no callback may arrive
        // before the creative reports.
        Device.runUntil(() -> false, 200);
        assertEquals(0, calls.size());

        bridge(first).noAd();
        // Waits until the second ad's WebView has replaced the first.
        Device.runUntil(() -> Renderer.lastWebView != first, 5000);
        bridge(Renderer.lastWebView).loaded();
        awaitCall("adLoaded");
        awaitRequest("type=2&event=3");
    }

    @Test
    public void closeDestroysTheLoadedInterstitial() throws Exception {
        Talbezo ad = request("mraid");
        awaitCall("adLoaded");
        WebView webView = ad.mraidInterstitial.getWebView();
        // Closing right after the load, without showing, must destroy the interstitial's WebView.
        Talbezo.close();
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
