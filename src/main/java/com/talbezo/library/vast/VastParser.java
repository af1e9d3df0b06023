/*
 * Downloads a VAST XML document over HTTP, parses it with an XmlPullParser and fills one Vast
 * object with media files, tracker URLs, click URLs, duration, skip offset and background screen
 * content. getVast drives the flow: pullVastData fetches the text and strips square brackets
 * outside CDATA markers, then readVast descends through Ad, InLine or Wrapper, Creatives,
 * Creative, Linear and their children. Each reader starts on its own start tag and returns on its
 * matching end tag, so the next reader up resumes in the right place. Wrapper documents fetch
 * their VASTAdTagURI and parse it recursively into the same Vast. After parsing, the three screen
 * selectors pick background content whose key occurs in the chosen media URL.
 */
package com.talbezo.library.vast;

import android.util.Xml;
import android.webkit.URLUtil;

import com.talbezo.library.utils.SdkLog;
import com.talbezo.library.utils.Utils;
import com.talbezo.library.vast.vpaid.VPaidWebViewHolder;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VastParser {
	

	private final static String TAG = "VastParser";
	
	/**
	 * Each of these four strings is used both as a regex and as a replacement; in a replacement a
	 * backslash escapes the next character, so the text receives "?CdataOpenMarker?" or "[CDATA["
	 * while the regex matches that same literal.
	 */
	private final static String CLOSE_CDATA_FAKE = "\\?CdataCloseMarker\\?"; //used for [ and ]
	private final static String START_CDATA_FAKE = "\\?CdataOpenMarker\\?"; //used for [ and ]
	private final static String CLOSE_CDATA_REAL = "\\]\\]"; //used for [ and ]
	private final static String START_CDATA_REAL = "\\[CDATA\\["; //used for [ and ]
	
	private final static String VAST_TRACKINGEVENTS_TAG = "TrackingEvents";
	private final static String VAST_TRACKING_TAG = "Tracking";
	private final static String VAST_INLINE_TAG = "InLine";
	
	private final static String VPAID_TAG = "VPAID";
	
	private final static String VAST_CLOSE_EVENT_TAG = "close";

	private final static String VAST_RESUME_EVENT_TAG = "resume";
	private final static String VAST_PAUSE_EVENT_TAG = "pause";
	private final static String VAST_START_EVENT_TAG = "start";
	private final static String VAST_FIRST_QUARTILE_EVENT_TAG = "firstQuartile";
	private final static String VAST_MIDPOINT_EVENT_TAG = "midpoint";
	private final static String VAST_THIRD_QUARTILE_EVENT_TAG = "thirdQuartile";
	private final static String VAST_COMPLETE_EVENT_TAG = "complete";
	private final static String VAST_CLICKTHROUGH_TAG = "ClickThrough";
	private final static String VAST_CLICKTRACKING_TAG = "ClickTracking";
	private final static String VAST_VIDEOCLICKS_TAG = "VideoClicks";
	private final static String VAST_DURATION_TAG = "Duration";
	private final static String VAST_MEDIAFILE_API_FRAMEWORK_ATTRIBUTE = "apiFramework";
	private final static String VAST_MEDIAFILE_TAG = "MediaFile";
	private final static String VAST_MEDIAFILES_TAG = "MediaFiles";
	private final static String VAST_LINEAR_TAG = "Linear";
	private final static String VAST_CREATIVE_TAG = "Creative";
	private final static String VAST_CREATIVES_TAG = "Creatives";
	private final static String VAST_IMPRESSION_TAG = "Impression";
	private final static String VAST_ADTAGURI_TAG = "VASTAdTagURI";
	private final static String VAST_WRAPPER_TAG = "Wrapper";
	private final static String VAST_AD_TAG = "Ad";
	private final static String VAST_START_TAG = "VAST";
	
	private final static String VAST_END_SCREEN_SOURCE_TYPE_ATTRIBUTE = "type";
	private final static String VAST_BACKGROUND_PLACEMENT_ATTRIBUTE = "placement";
	private final static String VAST_BACKGROUND_SOURCE_TAG = "Source";
	private final static String VAST_BACKGROUND_TAG = "Background";
	private final static String VAST_END_SCREEN_SHOW_BEFORE_QUIT_ATTRIBUTE = "show_before_quit";
	private final static String VAST_END_SCREEN_SOURCE_VALUE_ATTRIBUTE = "value";
	
	// How many wrapped VASTs are fetched at most, so that a chain or a loop of wrappers ends
	private final static int MAX_WRAPPED_VASTS = 5;
	
	/**
	 * The single Vast that every reader writes into, including readers running on wrapped
	 * documents; it is created once per parser and never reset, so a second getVast call on the
	 * same instance adds to the earlier results.
	 */
	private Vast parentVAST = null;
	/**
	 * Counts VASTAdTagURI fetches across the whole recursive parse; checked against
	 * MAX_WRAPPED_VASTS in getWrappedVast.
	 */
	private int wrappedVasts = 0;
	/**
	 * These maps are keyed by a Source element's value attribute and hold its text; a key is later
	 * tested as a substring of the chosen media file URL.
	 */
	private HashMap<String, String> endScreenData = new HashMap<String, String>();
	private HashMap<String, String> endScreenUrls = new HashMap<String, String>();
	private HashMap<String, String> topScreenData = new HashMap<String, String>();
	private HashMap<String, String> topScreenUrls = new HashMap<String, String>();
	private HashMap<String, String> bottomScreenData = new HashMap<String, String>();
	private HashMap<String, String> bottomScreenUrls = new HashMap<String, String>();
	/**
	 * Filled from end-placed Source elements that have no value attribute; used only when no keyed
	 * end screen entry matches.
	 */
	private String defaultEndScreenData = null;
	private String defaultEndScreenUrl = null;
	
	private Object lock = new Object();
	private boolean vpaidLoading = false;
	private VPaidWebViewHolder vpaidPuller;
	
	public VastParser() 
	{
		parentVAST = new Vast();
	}

	/**
	 * Returns null when the download fails, when parsing throws (including a malformed skipoffset
	 * percentage), or when the parsed Vast reports itself invalid; the screen selectors run only
	 * after a successful parse because they need the chosen media URL.
	 */
	public Vast getVast(String url) 
	{
		Vast vast = null;
	
		String vastData = pullVastData(url);
		SdkLog.d(TAG, "Vast data getVast: \n" + vastData);
		
		if (vastData != null) 
		{
			try 
			{	
				readVast(vastData);
				
				if ( parentVAST.isValid() )
				{
					// The order of these calls does not matter, since each writes different fields
					// of parentVAST.
					getEndScreenAccordingToMediaFileUrl();
					getTopScreenAccordingToMediaFileUrl();
					getBottomScreenAccordingToMediaFileUrl();
					
					vast = parentVAST;
				} else {
					SdkLog.e(TAG, "Parsed VAST doesn't contain a media URL.");
				}
			} catch (Exception e) {
				SdkLog.e(TAG, "Error parsing VAST XML", e);
			}
		}
		
		return vast;
	}
	
	private void getEndScreenAccordingToMediaFileUrl()
	{
		Iterator<Map.Entry<String, String>> it1 = endScreenData.entrySet().iterator();
		while (it1.hasNext()) 
		{
			Map.Entry<String, String> pairs = it1.next();
			if ( parentVAST.getValidMediaFileUrl().contains(pairs.getKey()) )
			{
				parentVAST.endScreenData = pairs.getValue();
				return;
			}
			it1.remove();
		}
		
		Iterator<Map.Entry<String, String>> it2 = endScreenUrls.entrySet().iterator();
		while (it2.hasNext()) 
		{
			Map.Entry<String, String> pairs = it2.next();
			if ( parentVAST.getValidMediaFileUrl().contains(pairs.getKey()) )
			{
				parentVAST.endScreenUrl = pairs.getValue();
				return;
			}
			it2.remove();
		}
		
		if ( defaultEndScreenData != null)
		{
			parentVAST.endScreenData = defaultEndScreenData;
			return;
		}
		
		if ( defaultEndScreenUrl != null)
		{
			parentVAST.endScreenUrl = defaultEndScreenUrl;
			return;
		}
		
	}
	
	/**
	 * Same keyed lookup as the end screen, data before URLs, but with no default when nothing
	 * matches, so the top fields stay as they were.
	 */
	private void getTopScreenAccordingToMediaFileUrl()
	{
		Iterator<Map.Entry<String, String>> it1 = topScreenData.entrySet().iterator();
		while (it1.hasNext()) 
		{
			Map.Entry<String, String> pairs = it1.next();
			if ( parentVAST.getValidMediaFileUrl().contains(pairs.getKey()) )
			{
				parentVAST.topScreenData = pairs.getValue();
				return;
			}
			it1.remove();
		}
		
		Iterator<Map.Entry<String, String>> it2 = topScreenUrls.entrySet().iterator();
		while (it2.hasNext()) 
		{
			Map.Entry<String, String> pairs = it2.next();
			if ( parentVAST.getValidMediaFileUrl().contains(pairs.getKey()) )
			{
				parentVAST.topScreenUrl = pairs.getValue();
				return;
			}
			it2.remove();
		}
	}
	
	/**
	 * Same keyed lookup again, filling the bottom web view fields; no default applies.
	 */
	private void getBottomScreenAccordingToMediaFileUrl()
	{
		Iterator<Map.Entry<String, String>> it1 = bottomScreenData.entrySet().iterator();
		while (it1.hasNext()) 
		{
			Map.Entry<String, String> pairs = it1.next();
			if ( parentVAST.getValidMediaFileUrl().contains(pairs.getKey()) )
			{
				parentVAST.bottomWebviewData = pairs.getValue();
				return;
			}
			it1.remove();
		}
		
		Iterator<Map.Entry<String, String>> it2 = bottomScreenUrls.entrySet().iterator();
		while (it2.hasNext()) 
		{
			Map.Entry<String, String> pairs = it2.next();
			if ( parentVAST.getValidMediaFileUrl().contains(pairs.getKey()) )
			{
				parentVAST.bottomWebviewUrl = pairs.getValue();
				return;
			}
			it2.remove();
		}
	}
	
	/**
	 * Returns the response body only for a valid URL and a 200 status; any other status is turned
	 * into an IOException so that it, like network errors, ends in the catch block and yields
	 * null.
	 */
	private String pullVastData(String url)
	{
		String vastResult = null;
	
		if (url != null && URLUtil.isValidUrl(url)) 
		{
			try 
			{
				// Sets a process-wide system property, so it affects every later connection in the
				// process, not only this request.
				System.setProperty("http.keepAlive", "false");
				
				// Send a HTTP GET request to fetch the VAST XML data,
				// waiting at most 10 s to connect and 10 s per read
				HttpParams httpParameters = new BasicHttpParams();
			    int timeoutConnection = 10000;
			    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			    int timeoutSocket = 10000;
			    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpGet httpGetVAST = new HttpGet(url);
				httpGetVAST.setHeader("User-Agent", System.getProperty("http.agent"));

				HttpResponse response = httpClient.execute(httpGetVAST);
				int responseStatusCode = response.getStatusLine().getStatusCode();

				if (responseStatusCode == 200) 
				{
					// The body is read before the connection manager is shut down, since the
					// entity stream depends on the open connection.
					vastResult = EntityUtils.toString(response.getEntity());
					httpClient.getConnectionManager().shutdown();
					SdkLog.d(TAG, "VastData downloaded 1: " + vastResult);
					// CDATA opening and closing sequences are first swapped for markers so the
					// next step cannot touch them; for example "<URL>a[b]c</URL>" becomes
					// "<URL>abc</URL>", while "<![CDATA[u]]>" keeps its brackets once the markers
					// are swapped back.
					vastResult = vastResult.replaceAll(START_CDATA_REAL, START_CDATA_FAKE).replaceAll(CLOSE_CDATA_REAL, CLOSE_CDATA_FAKE);
					SdkLog.d(TAG, "VastData downloaded 2: " + vastResult);
					vastResult = vastResult.replaceAll("\\[", "").replaceAll("\\]", "");
					SdkLog.d(TAG, "VastData downloaded 3: " + vastResult);
					vastResult = vastResult.replaceAll(START_CDATA_FAKE, START_CDATA_REAL).replaceAll(CLOSE_CDATA_FAKE, CLOSE_CDATA_REAL);
					SdkLog.d(TAG, "VastData downloaded 4: " + vastResult);
				}
				else 
				{
					httpClient.getConnectionManager().shutdown();
					throw new IOException("Server Error. Response code:" + responseStatusCode);
				}
			} 
			catch (Exception e) 
			{
				vastResult = null;
				SdkLog.e(TAG, "Error accessing VAST URL: " + url + ", connection problem?", e);
			}
		} 
		else {
			SdkLog.e(TAG, "Invalid url in vast: " + url);
		}
		
		return vastResult;
	}
	
	/**
	 * Requires the root element to be VAST, otherwise require throws; the loop ends on the first
	 * end tag at this level, which is </VAST> because readAd consumes each Ad element whole.
	 */
	private void readVast(String vast) throws XmlPullParserException, IOException 
	{
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(new StringReader(vast));

		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, VAST_START_TAG);
		// Called again from getWrappedVast with a new parser on the wrapped text, so nested
		// documents add to the same parentVAST.
		while (parser.next() != XmlPullParser.END_TAG) 
		{
			SdkLog.d(TAG, "Parser of readvast: " + parser.getText());
			if (parser.getEventType() != XmlPullParser.START_TAG) 
			{
				continue;
			}
			String name = parser.getName();
			if (name.equals(VAST_AD_TAG)) 
			{
				readAd(parser);
			}
		}  
	}

	/**
	 * An Ad may hold InLine or Wrapper; both readers fill the same Vast, and a Wrapper also pulls
	 * in its referenced document.
	 */
	private void readAd(XmlPullParser p) throws IOException, XmlPullParserException 
	{
		p.require(XmlPullParser.START_TAG, null, VAST_AD_TAG);
		while (p.next() != XmlPullParser.END_TAG) 
		{
			SdkLog.d(TAG, "Parser of readAd: " + p.getText());
			
			if (p.getEventType() != XmlPullParser.START_TAG) 
			{
				continue;
			}
			
			String nodeName = p.getName();
			
			if (nodeName.equals(VAST_INLINE_TAG)) 
			{
				readInLine(p);
			}
			if (nodeName.equals(VAST_WRAPPER_TAG)) 
			{
				readWrapper(p);
			}
		}
	}

	/**
	 * Every MediaFile is added in document order; the chosen URL is later picked by the Vast
	 * itself through getValidMediaFileUrl.
	 */
	private void readMediaFiles(XmlPullParser p) throws IOException, XmlPullParserException 
	{
		p.require(XmlPullParser.START_TAG, null, VAST_MEDIAFILES_TAG);
		
		while (p.next() != XmlPullParser.END_TAG) 
		{
			SdkLog.d(TAG, "Parser of readMediaFiles: " + p.getText());
			if (p.getEventType() != XmlPullParser.START_TAG) 
			{
				continue;
			}
			
			String tagName = p.getName();
			
			if (tagName != null && tagName.equals(VAST_MEDIAFILE_TAG)) 
			{
				p.require(XmlPullParser.START_TAG, null, VAST_MEDIAFILE_TAG);
				// Check for api framework
				String apiFramework = p.getAttributeValue(null, VAST_MEDIAFILE_API_FRAMEWORK_ATTRIBUTE);
				String url = readText(p);
				MediaUrl mediaUrl = new MediaUrl(url);
				
				// A file is typed as VPAID only when apiFramework is exactly "VPAID" and the URL
				// contains ".js" in any letter case; all others keep the type MediaUrl gives them
				// by default.
				if (apiFramework != null && apiFramework.equals(VPAID_TAG)) 
				{
					if (url.toLowerCase().contains(".js")) {
						// VPAID JavaScript media
						mediaUrl.setType(MediaUrl.TYPE_VPAID);
					}
				}
				
				parentVAST.mediaFileUrls.add(mediaUrl);
				p.require(XmlPullParser.END_TAG, null, VAST_MEDIAFILE_TAG);
			} 
			else {
				skip(p);
			}
		}
	}
	
	/**
	 * Sorts Tracking URLs into lists by their event attribute; events not listed here still have
	 * their text read so the parser ends on the Tracking end tag.
	 */
	private void readTrackingEvents(XmlPullParser p) throws IOException, XmlPullParserException 
	{
		p.require(XmlPullParser.START_TAG, null, VAST_TRACKINGEVENTS_TAG);
		
		while (p.next() != XmlPullParser.END_TAG) 
		{
			SdkLog.d(TAG, "Parser of readTrackingEvents: " + p.getText());
			if (p.getEventType() != XmlPullParser.START_TAG) 
			{
				continue;
			}
			String tagName = p.getName();
			
			if (tagName != null && tagName.equals(VAST_TRACKING_TAG)) 
			{
				String ev = p.getAttributeValue(null, "event");
				// A missing event attribute becomes an empty string, which matches no event and so
				// falls to the final branch.
				if (ev == null)
					ev = ""; // read and ignored below
				p.require(XmlPullParser.START_TAG, null, VAST_TRACKING_TAG);
				if (ev.equals(VAST_START_EVENT_TAG)) 
				{
					parentVAST.startTrackerUrls.add(readText(p));
				} else if (ev.equals(VAST_COMPLETE_EVENT_TAG)) {
					parentVAST.completeTrackerUrls.add(readText(p));
				} else if (ev.equals(VAST_FIRST_QUARTILE_EVENT_TAG)) {
					parentVAST.firstQuartileTrackerUrls.add(readText(p));
				} else if (ev.equals(VAST_MIDPOINT_EVENT_TAG)) {
					parentVAST.midpointTrackerUrls.add(readText(p));
				} else if (ev.equals(VAST_THIRD_QUARTILE_EVENT_TAG)) {
					parentVAST.thirdQuartileTrackerUrls.add(readText(p));
				} else if (ev.equals(VAST_PAUSE_EVENT_TAG)) {
					parentVAST.pauseTrackerUrls.add(readText(p));
				} else if (ev.equals(VAST_RESUME_EVENT_TAG)) {
					parentVAST.resumeTrackerUrls.add(readText(p));
				} else if (ev.equals(VAST_CLOSE_EVENT_TAG)) {
					parentVAST.closeTrackerUrls.add(readText(p));
				} else {
					readText(p);
				}
				p.require(XmlPullParser.END_TAG, null, VAST_TRACKING_TAG);
			} 
			else {
				skip(p);
			}
		}
	}

	/**
	 * Both ClickThrough and ClickTracking may repeat; every occurrence is appended to its list.
	 */
	private void readVideoClicks(XmlPullParser p) throws IOException, XmlPullParserException {
		p.require(XmlPullParser.START_TAG, null, VAST_VIDEOCLICKS_TAG);
		while (p.next() != XmlPullParser.END_TAG) {
			SdkLog.d(TAG, "Parser of readVideoClicks: " + p.getText());
			if (p.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String tagName = p.getName();
			if (tagName != null && tagName.equals(VAST_CLICKTHROUGH_TAG)) {
				p.require(XmlPullParser.START_TAG, null, VAST_CLICKTHROUGH_TAG);
				parentVAST.clickThroughUrls.add(readText(p));
				p.require(XmlPullParser.END_TAG, null, VAST_CLICKTHROUGH_TAG);
			} else if (tagName != null && tagName.equals(VAST_CLICKTRACKING_TAG)) {
				p.require(XmlPullParser.START_TAG, null, VAST_CLICKTRACKING_TAG);
				parentVAST.clickTrackingUrls.add(readText(p));
				p.require(XmlPullParser.END_TAG, null, VAST_CLICKTRACKING_TAG);
			} else {
				skip(p);
			}
		}
	}

	private void readLinear(XmlPullParser p) throws IOException, XmlPullParserException {
		p.require(XmlPullParser.START_TAG, null, VAST_LINEAR_TAG);
		
		while (p.next() != XmlPullParser.END_TAG) 
		{
			SdkLog.d(TAG, "Parser of readLinear: " + p.getText());
			String tagName = p.getName();
			if (p.getEventType() != XmlPullParser.START_TAG) 
			{
				continue;
			}
			if (tagName != null && tagName.equals(VAST_DURATION_TAG)) 
			{
				p.require(XmlPullParser.START_TAG, null, VAST_DURATION_TAG);
				// Stored as the raw trimmed text, without converting it to a number of seconds.
				parentVAST.duration = readText(p);
				p.require(XmlPullParser.END_TAG, null, VAST_DURATION_TAG);
			} 
			else if (tagName != null && tagName.equals(VAST_TRACKINGEVENTS_TAG)) 
			{
				readTrackingEvents(p);
			} 
			else if (tagName != null && tagName.equals(VAST_MEDIAFILES_TAG)) 
			{
				readMediaFiles(p);
			} 
			else if (tagName != null && tagName.equals(VAST_VIDEOCLICKS_TAG)) 
			{
				readVideoClicks(p);
			} 
			else 
			{
				skip(p);
			}
		}
	}

	/**
	 * Only Linear creatives are read; other creative kinds are skipped whole.
	 */
	private void readCreative(XmlPullParser p) throws IOException, XmlPullParserException 
	{
		p.require(XmlPullParser.START_TAG, null, VAST_CREATIVE_TAG);
		while (p.next() != XmlPullParser.END_TAG) 
		{
			SdkLog.d(TAG, "Parser of readCreative: " + p.getText());
			if (p.getEventType() != XmlPullParser.START_TAG) 
			{
				continue;
			}
			
			String tagName = p.getName();
			
			if (tagName != null && tagName.equals(VAST_LINEAR_TAG)) 
			{
				String skipoffsetStr = p.getAttributeValue(null, "skipoffset");
				// A percentage is rounded up: "12.5%" gives 13 and "25%" gives 25. A non-numeric
				// percentage throws NumberFormatException, which reaches the catch in getVast. Any
				// value without "%" or ":" leaves skipOffset unchanged.
				if (skipoffsetStr != null && skipoffsetStr.endsWith("%")) {
					parentVAST.skipOffset = (int) Math.ceil(Double.parseDouble(skipoffsetStr.substring(0, skipoffsetStr.length() - 1)));
				}
				else if(skipoffsetStr != null && skipoffsetStr.indexOf(":") >= 0){
					//Absolute time in format 'hh:mm:ss' or 'hh:mm:ss.mmm'
					parentVAST.skipOffset = -1;
					SdkLog.w(TAG,"Absolute time value ignored for skipOffset in VAST xml. Only percentage values will be parsed.");
				}
				readLinear(p);
			} 
			else {
				skip(p);
			}
		}
	}

	private void readCreatives(XmlPullParser p) throws IOException, XmlPullParserException {
		p.require(XmlPullParser.START_TAG, null, VAST_CREATIVES_TAG);
		while (p.next() != XmlPullParser.END_TAG) {
			SdkLog.d(TAG, "Parser of readCreatives: " + p.getText());
			if (p.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String tagName = p.getName();
			// Starts by looking for the Creative tag
			if (tagName != null && tagName.equals(VAST_CREATIVE_TAG)) {
				readCreative(p);
			} else {
				skip(p);
			}
		}
	}

	/**
	 * The tag text is read and its end tag checked before the fetch, so the outer parser is
	 * positioned correctly whatever the fetch returns.
	 */
	private void getWrappedVast(XmlPullParser p) throws IOException, XmlPullParserException {
		p.require(XmlPullParser.START_TAG, null, VAST_ADTAGURI_TAG);

		String vastUrl = readText(p);
		SdkLog.d(TAG, "Vast data getWrappedVast: " + vastUrl);
		p.require(XmlPullParser.END_TAG, null, VAST_ADTAGURI_TAG);
		
		// The counter rises even when the limit is passed: the fifth fetch has wrappedVasts equal
		// to 5 and still runs, while the sixth makes it 6 and yields null, so nothing more is
		// fetched.
		String vastData = ++wrappedVasts <= MAX_WRAPPED_VASTS ? pullVastData(vastUrl) : null;
		SdkLog.d(TAG, "Vast data getWrappedVast: \n" + vastData);

		if (vastData != null) {
			readVast(vastData);
		}
	}

	/**
	 * Reads Source children of a Background element and files each one by its type ("data" or
	 * "url") and placement ("end", "top" or "bottom"); a later Source with the same value replaces
	 * an earlier one.
	 */
	private void getEndScreenInfo(XmlPullParser p) throws IOException, XmlPullParserException 
	{
		p.require(XmlPullParser.START_TAG, null, VAST_BACKGROUND_TAG);
		while (p.next() != XmlPullParser.END_TAG) {
			SdkLog.d(TAG, "Parser of getEndScreenInfo: " + p.getText());
			if (p.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String tagName = p.getName();
			// Looks for the Source tags
			if (tagName != null && tagName.equals(VAST_BACKGROUND_SOURCE_TAG)) 
			{
				p.require(XmlPullParser.START_TAG, null, VAST_BACKGROUND_SOURCE_TAG);
				String placement = p.getAttributeValue(null, VAST_BACKGROUND_PLACEMENT_ATTRIBUTE); 
				String value = p.getAttributeValue(null, VAST_END_SCREEN_SOURCE_VALUE_ATTRIBUTE);				
				String type = p.getAttributeValue(null, VAST_END_SCREEN_SOURCE_TYPE_ATTRIBUTE);
				String data = null;
				
				// When the Source element has no text, next() has already reached its end tag,
				// data stays null, and the require below still holds.
				if (p.next() == XmlPullParser.TEXT) 
				{
					data = Utils.formatText(p.getText());
					p.nextTag();
				}
				
				// Sources with empty text are dropped, as are sources with an unknown type or
				// placement.
				if ( data != null && !data.isEmpty() ) 
				{
					if ( value != null && !value.isEmpty() )
					{
						if ( type != null && type.equals("data") )
						{
							if ( placement != null && placement.equals("end") )
								endScreenData.put(value, data);
							else if ( placement != null && placement.equals("top") )
								topScreenData.put(value, data);
							else if ( placement != null && placement.equals("bottom") )
								bottomScreenData.put(value, data);
						}
						else if ( type != null && type.equals("url") )
						{
							if ( placement != null && placement.equals("end") )
								endScreenUrls.put(value, data);
							else if ( placement != null && placement.equals("top") )
								topScreenUrls.put(value, data);
							else if ( placement != null && placement.equals("bottom") )
								bottomScreenUrls.put(value, data);
						}
					}
					else
					{
						// Without a value key only end placement is kept, as the default end
						// screen; a later default of the same type overwrites an earlier one.
						if ( placement != null && placement.equals("end") )
						{
							if ( type != null && type.equals("data") )
								defaultEndScreenData = data;
							else if ( type != null && type.equals("url") )
								defaultEndScreenUrl = data;
						}
					}
				}
				
				p.require(XmlPullParser.END_TAG, null, VAST_BACKGROUND_SOURCE_TAG);
				
			} 
			else {
				skip(p);
			}				
		}
		
		p.require(XmlPullParser.END_TAG, null, VAST_BACKGROUND_TAG);
	}
	
	/**
	 * Impressions and creatives of the wrapper itself are kept along with those from the wrapped
	 * document, since all go to parentVAST.
	 */
	private void readWrapper(XmlPullParser p) throws IOException, XmlPullParserException 
	{
		p.require(XmlPullParser.START_TAG, null, VAST_WRAPPER_TAG);
		while (p.next() != XmlPullParser.END_TAG) 
		{
			SdkLog.d(TAG, "Parser of readWrapper: " + p.getText());
			
			if (p.getEventType() != XmlPullParser.START_TAG) 
			{
				continue;
			}
			
			String tagName = p.getName();
			
			if (tagName != null && tagName.equals(VAST_IMPRESSION_TAG)) 
			{
				p.require(XmlPullParser.START_TAG, null, VAST_IMPRESSION_TAG);
				parentVAST.impressionTrackerUrls.add(readText(p));
				p.require(XmlPullParser.END_TAG, null, VAST_IMPRESSION_TAG);
			} 
			else if (tagName != null && tagName.equals(VAST_CREATIVES_TAG)) 
			{
				readCreatives(p);
			} 
			else if (tagName != null && tagName.equals(VAST_ADTAGURI_TAG)) 
			{
				// Fetches and parses the referenced document right away, so its content is added
				// before the remaining children of this Wrapper.
				getWrappedVast(p);
			} 
			else if (tagName != null && tagName.equals(VAST_BACKGROUND_TAG)) 
			{
				String showBeforeQuit = p.getAttributeValue(null, VAST_END_SCREEN_SHOW_BEFORE_QUIT_ATTRIBUTE); 
				
				// Only the exact string "true" sets the flag, and nothing here clears it once set.
				if ( showBeforeQuit != null && showBeforeQuit.equals("true") )					
					parentVAST.showEndScreenWhenSkipped = true;
				
				getEndScreenInfo(p);
			} 
			else {
				skip(p);
			}
		}
	}

	/**
	 * Handles the same Impression, Creatives and Background children as readWrapper, but has no
	 * VASTAdTagURI branch.
	 */
	private void readInLine(XmlPullParser p) throws IOException, XmlPullParserException 
	{
		p.require(XmlPullParser.START_TAG, null, VAST_INLINE_TAG);
		
		while (p.next() != XmlPullParser.END_TAG) 
		{
			SdkLog.d(TAG, "Parser of readLine: " + p.getText());
			if (p.getEventType() != XmlPullParser.START_TAG) 
			{
				continue;
			}
			
			String tagName = p.getName();
						
			if (tagName != null && tagName.equals(VAST_IMPRESSION_TAG)) 
			{
				p.require(XmlPullParser.START_TAG, null, VAST_IMPRESSION_TAG);
				parentVAST.impressionTrackerUrls.add(readText(p));
				p.require(XmlPullParser.END_TAG, null, VAST_IMPRESSION_TAG);
			} 
			
			else if (tagName != null && tagName.equals(VAST_CREATIVES_TAG)) 
			{
				readCreatives(p);
			} 
			else if (tagName != null && tagName.equals(VAST_BACKGROUND_TAG)) 
			{
				String showBeforeQuit = p.getAttributeValue(null, VAST_END_SCREEN_SHOW_BEFORE_QUIT_ATTRIBUTE); 
				
				if ( showBeforeQuit != null && showBeforeQuit.equals("true") )
					parentVAST.showEndScreenWhenSkipped = true;
				
				getEndScreenInfo(p);
			} 
			else {
				skip(p);
			}
		}
	}

	/**
	 * Consumes an element with all its children by counting depth; for "<A><B/></A>" starting on A
	 * the depth goes 1, 2, 1, 0 and the parser stops on the end tag of A. It must be called on a
	 * start tag, otherwise it throws IllegalStateException.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	/**
	 * Leaves the parser on the element's end tag in both cases: after the text nextTag moves
	 * there, and for an empty element next() has already returned it, giving an empty string.
	 */
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		} else
			SdkLog.w(TAG, "No text: " + parser.getName());
		
		result = result.trim();
		SdkLog.d(TAG, "readText: "+result);
		// Square brackets are stripped again because CDATA content kept its brackets in
		// pullVastData; for example " [x]y " trims to "[x]y" and then becomes "xy".
		result = result.replaceAll("\\[", "").replaceAll("\\]", "");
		SdkLog.d(TAG, "readText: "+result);
		return result.trim();
	}
}
