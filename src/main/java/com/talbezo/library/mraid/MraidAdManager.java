/*
 * Loads an MRAID interstitial for an Ad and reports its outcome through an AdLoadingListener.
 * requestAd stores the context, ad and listener, and turns an autorotate orientation into the
 * current one. It then starts a timeout timer and either builds the interstitial from inline
 * markup or downloads the markup in a background task before building it. The shared state is
 * ad.loadingStatus: 0 means pending, and most paths write an outcome code (1 loaded, 2 no ad, 3
 * timed out, 4 no data) and notify the listener only while it is still 0, holding this object's
 * lock. finish drops the listener so that late callbacks are ignored.
 */
package com.talbezo.library.mraid;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.talbezo.library.Ad;
import com.talbezo.library.AdManager;
import com.talbezo.library.Talbezo;
import com.talbezo.library.utils.SdkLog;
import com.talbezo.library.utils.Utils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class MraidAdManager implements AdManager, MRAIDInterstitialListener, MRAIDNativeFeatureListener {

	private Context context = null;
	private AdLoadingListener listener = null;
	private Ad ad = null;

	private static final String TAG = "MraidAdManager";

	public MraidAdManager() {

	}

	@Override
	public void showAd() {
	}

	@Override
	public void requestAd(Context context, Ad ad, AdLoadingListener listener) {

		// The timer, background task and interstitial callbacks read these fields later, so they
		// must be set before any of them start.
		this.context = context;
		this.listener = listener;
		this.ad = ad;

		// Only a missing or autorotate orientation is replaced; orientations the switch does not
		// list leave the value unchanged.
		if (ad.orientation == null || ad.orientation.equals(Talbezo.ORIENTATION_AUTOROTATE)) {
			switch (Utils.getScreenOrientation(context)) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				ad.orientation = Talbezo.ORIENTATION_LANDSCAPE;
				break;
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				ad.orientation = Talbezo.ORIENTATION_PORTRAIT;
				break;
			}
		}

		// The timer thread runs after ad.loadingTimeout milliseconds. For example, with 5000, an
		// ad still at status 0 after 5 s becomes status 3. It calls finish even when the ad has
		// already loaded, which clears the listener for any later callback.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				// Synchronized with the main thread's outcomes, so only one is reported.
				synchronized (MraidAdManager.this) {
					if (MraidAdManager.this.ad.loadingStatus == 0) {
						MraidAdManager.this.ad.loadingStatus = 3;
						MraidAdManager.this.listener.onAdUnavailable(MraidAdManager.this.ad);
						SdkLog.d(TAG, "Mraid ad's loading timed out after " + MraidAdManager.this.ad.loadingTimeout + " milliseconds.");
					}
					finish();
				}
			}
		}, ad.loadingTimeout);

		// Inline markup takes priority over a URL; a URL is used only if URLUtil accepts it.
		if (this.ad.mraid != null) {
			SdkLog.d(TAG, "Ad.Mraid is not null");
			loadMraidView();
		}

		else if (this.ad.mraidUrl != null && URLUtil.isValidUrl(this.ad.mraidUrl)) {
			SdkLog.d(TAG, "Ad.Mraid URL is not null");
			new LoadMraidDataTask().execute();
		}

		else {
			// Status 4 marks a request that had neither inline markup nor a usable URL.
			if (this.ad.loadingStatus == 0) {
				this.ad.loadingStatus = 4;
				this.listener.onAdUnavailable(ad);
				SdkLog.e(TAG, "No valid mraid data or url.");
			}
			finish();
		}
	}

	// __________ INTERSTITIAL MANAGEMENT ___________

	@Override
	public void mraidInterstitialShow(MRAIDInterstitial mraidInterstitial) {
	}

	@Override
	public void mraidInterstitialHide(MRAIDInterstitial mraidInterstitial, boolean userClose, String action) {
	}

	@Override
	public synchronized void mraidInterstitialLoaded(MRAIDInterstitial mraidInterstitial, String action) {
		// Attached even when the load arrives after a timeout, but only a pending ad is marked
		// loaded and reported.
		ad.adManager = this;
		if (ad.loadingStatus == 0) {
			ad.loadingStatus = 1;
			// Stores the ready interstitial under the ad's requestId before the listener hears of
			// the load.
			Talbezo.saveMraidInterstitialCurrentState(mraidInterstitial, ad.requestId);
			listener.onAdLoaded(ad);
		}
	}

	@Override
	public synchronized void mraidInterstitialNoAd(MRAIDInterstitial mraidInterstitial) {
		SdkLog.d(TAG, "noAd mraidInterstitinalNoAd1");
		if (ad.loadingStatus == 0) {
			SdkLog.d(TAG, "noAd mraidInterstitinalNoAd2");
			ad.loadingStatus = 2;
			listener.onAdUnavailable(ad);
		}
		// The first branch has already set the status to 2, so this branch only runs when the ad
		// had loaded (status 1) before failing, and the manager is not finished yet.
		if (ad.loadingStatus == 1 && listener != null) {
			SdkLog.d(TAG, "noAd mraidInterstitinalNoAd3");
			ad.loadingStatus = 2;
			listener.onAdUnavailable(ad);

		}
		SdkLog.d(TAG, "noAd mraidInterstitinalNoAd4");
		finish();
	}
        

	// __________ NATIVE FEATURE MANAGEMENT ___________

	@Override
	public void mraidNativeFeatureCallTel(String url) {
	}

	@Override
	public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {
	}

	@Override
	public void mraidNativeFeaturePlayVideo(String url) {
	}

	@Override
	public void mraidNativeFeaturePlayVastVideo(String url) {
	}

	@Override
	public void mraidNativeFeatureOpenBrowser(String url) {
	}

	@Override
	public void mraidNativeFeatureStorePicture(String url) {
	}

	@Override
	public void mraidNativeFeatureSendSms(String url) {
	}

	// __________ PRIVATE MRAID _________
	
	private boolean isOkAd() {
		// Accepts the markup when no expression is set, when it contains okAdExpression, or when
		// it lacks noAdExpression. For example, with noAdExpression "NOAD" and no okAdExpression,
		// markup containing "NOAD" is rejected. It dereferences ad.mraid, so it must only run
		// after a null check, as the short-circuit in loadMraidView ensures.
		return 	(ad.okAdExpression==null && ad.noAdExpression==null) || 
				(ad.okAdExpression!=null && ad.mraid.contains(ad.okAdExpression)) ||
				(ad.noAdExpression!=null && !ad.mraid.contains(ad.noAdExpression));

	}

	private synchronized void loadMraidView() {
		if (ad.mraid != null  && isOkAd()) {
			// Only these native features are passed to the interstitial, which reports back
			// through this object's listener methods.
			final String[] nativeFeatures = { "calendar", "inlineVideo", "sms", "storePicture", "tel" };
			SdkLog.d(TAG, "Create Mraid Interstitial");
			// The asset folder serves as base URL for relative paths in the markup; the result
			// arrives through mraidInterstitialLoaded or mraidInterstitialNoAd.
			new MRAIDInterstitial(context, "file:///android_asset/", ad, nativeFeatures, this, this, null, ad.mraidCustomLoadingCallbacks);
		} else {
			if (ad.loadingStatus == 0) {
				// Status 2 means the markup was present but rejected by isOkAd; status 4 means
				// there was no markup, such as after a failed download.
				ad.loadingStatus = (ad.mraid!=null)?2:4;
				listener.onAdUnavailable(ad);
			}
			finish();
		}
	}

	private String loadMraidData(String url) {
		String str = null;
		try {
			// Sets a process-wide system property, so it affects other HTTP connections in the app
			// too.
			System.setProperty("http.keepAlive", "false");
			HttpParams httpParameters = new BasicHttpParams();

			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			DefaultHttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet get = new HttpGet(url);
			get.setHeader("User-Agent", System.getProperty("http.agent"));
			HttpResponse response = client.execute(get);
			int code = response.getStatusLine().getStatusCode();
			// Any status other than 200 is turned into an exception, so the caller sees the same
			// null as for a network failure.
			if (code == 200) {
				HttpEntity entity = response.getEntity();
				str = EntityUtils.toString(entity);
				client.getConnectionManager().shutdown();
			} else {
				client.getConnectionManager().shutdown();
				throw new IOException("Server Error. Response code:" + code);
			}

		} catch (Exception e) {
			SdkLog.e(TAG, "Error retrieving MRAID data from MRAID url", e);
		}

		// Null unless a 200 response body was read.
		return str;
	}

	/**
	 * The download runs off the main thread, and onPostExecute then calls loadMraidView on the
	 * main thread with whatever was stored, including null.
	 */
	class LoadMraidDataTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			ad.mraid = loadMraidData(ad.mraidUrl);
			return null;
		}

		@Override
		protected void onPostExecute(Void args) {
			loadMraidView();
		}
	}

	@Override
	public synchronized void finish() {
		listener =  null;
	}
}
