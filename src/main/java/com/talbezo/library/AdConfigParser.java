/*
 * Turns the ad server's XML into the list of Ad objects in document order, ready for loading.
 * parse checks the ads root and reads each ad element through readAd, which copies the attributes
 * into Ad fields and its child elements into the markup and per-language skip text maps. Bad
 * structure raises XmlPullParserException and bad numbers raise NumberFormatException, so a
 * malformed config yields no list at all.
 */
package com.talbezo.library;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the ads config that the ad server returns:
 *
 * <pre>
 * &lt;ads&gt;
 *   &lt;ad type="1" priority="1" parallel="false" timeout="10000" incentive="true" url="VAST url"&gt;
 *     &lt;skipAlert&gt;Skip?&lt;/skipAlert&gt;&lt;skipAlert lang="fr"&gt;Passer ?&lt;/skipAlert&gt;
 *     &lt;skipValidate&gt;Yes&lt;/skipValidate&gt;&lt;skipCancel&gt;No&lt;/skipCancel&gt;
 *   &lt;/ad&gt;
 * &lt;/ads&gt;
 * </pre>
 *
 * One ad element per ad. Its attributes carry the Ad fields (type, priority, parallel, timeout,
 * orientation, incentive, url, mraidUrl, okAdExpression, noAdExpression, customLoadingCallbacks,
 * network, inMobiId, inMobiPlacement, unityId, unityPlacement, vidCoinId, vidCoinPlacement); its
 * mraid and html elements the markup; skipAlert, skipValidate and skipCancel elements the skip
 * texts, by the language of their lang attribute, "" when it has none.
 */
public class AdConfigParser {

    private static final String ADS_TAG = "ads";
    private static final String AD_TAG = "ad";

    public ArrayList<Ad> parse(String xml) throws XmlPullParserException, IOException {
        XmlPullParser p = Xml.newPullParser();
        // With namespaces off, element and attribute names are compared exactly as written.
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        p.setInput(new StringReader(xml));
        // nextTag skips the prolog, whitespace and comments and throws if the first thing found is
        // text.
        p.nextTag();
        p.require(XmlPullParser.START_TAG, null, ADS_TAG);

        ArrayList<Ad> ads = new ArrayList<Ad>();
        // Each start tag must be an ad element, or require throws; an empty ads element gives an
        // empty list.
        while (p.nextTag() == XmlPullParser.START_TAG) {
            p.require(XmlPullParser.START_TAG, null, AD_TAG);
            ads.add(readAd(p));
        }
        // Checks that the loop stopped at the closing ads tag.
        p.require(XmlPullParser.END_TAG, null, ADS_TAG);
        return ads;
    }

    private Ad readAd(XmlPullParser p) throws XmlPullParserException, IOException {
        Ad ad = new Ad();
        // The type attribute is required: when it is missing parseInt gets null and throws, and
        // unlike intAttribute a value such as " 1" is not trimmed and also throws.
        ad.adType = Integer.parseInt(p.getAttributeValue(null, "type"));
        ad.loadingPriority = intAttribute(p, "priority", ad.loadingPriority);
        // Boolean attributes are true only for the exact text "true"; "TRUE" or a missing
        // attribute gives false.
        ad.loadInParallel = "true".equals(p.getAttributeValue(null, "parallel"));
        // The timeout passes through int, with the field's 10000 as default.
        ad.loadingTimeout = intAttribute(p, "timeout", (int) ad.loadingTimeout);
        ad.orientation = p.getAttributeValue(null, "orientation");
        ad.isIncentive = "true".equals(p.getAttributeValue(null, "incentive"));
        ad.url = p.getAttributeValue(null, "url");
        ad.mraidUrl = p.getAttributeValue(null, "mraidUrl");
        ad.okAdExpression = p.getAttributeValue(null, "okAdExpression");
        ad.noAdExpression = p.getAttributeValue(null, "noAdExpression");
        ad.mraidCustomLoadingCallbacks = "true".equals(p.getAttributeValue(null, "customLoadingCallbacks"));
        ad.network = p.getAttributeValue(null, "network");
        ad.inMobiId = p.getAttributeValue(null, "inMobiId");
        ad.inMobiPlacement = p.getAttributeValue(null, "inMobiPlacement");
        ad.unityId = p.getAttributeValue(null, "unityId");
        ad.unityPlacement = p.getAttributeValue(null, "unityPlacement");
        ad.vidCoinId = p.getAttributeValue(null, "vidCoinId");
        ad.vidCoinPlacement = p.getAttributeValue(null, "vidCoinPlacement");

        // Each child must hold only text, or nextText throws; it leaves the parser on the child's
        // end tag, so the next nextTag moves to the following child.
        while (p.nextTag() == XmlPullParser.START_TAG) {
            String name = p.getName();
            // Read before nextText, since attributes are only available while the parser sits on
            // the start tag.
            String lang = p.getAttributeValue(null, "lang");
            // Unknown child elements are read and dropped; a repeated mraid or html element
            // replaces the earlier text.
            String text = p.nextText().trim();
            if (name.equals("mraid")) {
                ad.mraid = text;
            } else if (name.equals("html")) {
                ad.html = text;
            } else if (name.equals("skipAlert")) {
                putText(ad.skipAlertMap, lang, text);
            } else if (name.equals("skipValidate")) {
                putText(ad.skipValidateMap, lang, text);
            } else if (name.equals("skipCancel")) {
                putText(ad.skipCancelMap, lang, text);
            }
        }
        p.require(XmlPullParser.END_TAG, null, AD_TAG);
        return ad;
    }

    private static void putText(HashMap<String, String> map, String lang, String text) {
        // A missing lang goes under the "" key; a second text for the same language replaces the
        // first.
        map.put(lang == null ? "" : lang, text);
    }

    private static int intAttribute(XmlPullParser p, String name, int defaultValue) {
        String value = p.getAttributeValue(null, name);
        // A value that is not a number, even after trimming, throws NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
