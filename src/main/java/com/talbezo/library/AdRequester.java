/*
 * Builds the ad config request from device, app and request data, downloads the XML reply in an
 * AsyncTask, parses it into Ad objects, and hands the list to AdLoader on the main thread.
 * sendRequest stores the AdRequest and starts RequestTask. doInBackground builds the URL with
 * getConfigUrlWithParams, fetches it with downloadConfig, parses it with AdConfigParser, then
 * fills in per-request fields and skip texts chosen for the device language. Every failure is
 * logged and turns into a null list, which AdLoader reports as no ad available. The context must
 * be an Activity, because getScreenSize casts it.
 */
package com.talbezo.library;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;

import com.talbezo.library.utils.Connectivity;
import com.talbezo.library.utils.Constants;
import com.talbezo.library.utils.SdkLog;
import com.talbezo.library.utils.UserInfos;
import com.talbezo.library.utils.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParserException;

public class AdRequester {

	private static String TAG = "AdRequester";

	private Context context = null;
  private AdRequest adRequest = null;

	/**
	 * Query parameter names sent to the config server; the publisher id goes under "n".
	 */
	public static final String sdkVersion = "p_sdk";
	public static final String carrierName = "p_carrier";
	public static final String carrierCountry = "p_country";
	public static final String ipAddress = "p_ip";
	public static final String osVersion = "p_os_version";
	public static final String osType = "p_os_type";
	public static final String phoneVersion =  "p_device";
	public static final String appVersion =  "p_app_version";
	public static final String appBundle =  "p_app";
	public static final String languageSettings = "p_lang";
	public static final String publisherId = "n";
	public static final String screenDensity =  "p_screen";
	public static final String screenWidth =  "p_width";
	public static final String screenHeight =  "p_height";
	public static final String timeStamp =  "timestamp";
	public static final String connectionType =  "p_connection";

	private AdRequester(final Context context) {
		this.context = context;
	}

	public static void sendRequest(final Context context, final AdRequest adRequest) {
		new AdRequester(context).sendRequest(adRequest);
	}

	public void sendRequest(final AdRequest adRequest) {
    this.adRequest = adRequest;
    new RequestTask().execute();
  }

	/**
	 * The result is null when download or parsing fails, and may be empty when the config lists no
	 * ad; AdLoader handles both.
	 */
	class RequestTask extends AsyncTask<Void, Void, ArrayList<Ad>> {

		@Override
		protected ArrayList<Ad> doInBackground(Void... params) {
      ArrayList<Ad> ads = null;
      try {
  			String xmlString = null;
  			// In debug mode the config comes from Constants.DEBUG_CONFIG_BASE_URL with no query
  			// string attached.
  			if (Constants.DEBUG) {
  				getConfigUrlWithParams();
  				SdkLog.d(TAG, "TEST MODE: " + Constants.DEBUG_CONFIG_BASE_URL);
  				xmlString = downloadConfig(Constants.DEBUG_CONFIG_BASE_URL);
  			} else {
  				SdkLog.d(TAG, "REAL MODE");
          final String link = getConfigUrlWithParams();
          SdkLog.d(TAG, "And the link: " + link);
  				xmlString = downloadConfig(link);
  			}
  			final AdConfigParser adConfigParser = new AdConfigParser();
  			if (xmlString != null) {
  				try {
  					ads = adConfigParser.parse(xmlString);
  					if (ads == null) {
  						SdkLog.e(TAG, "Error while parsing talbezo xml config file");
  					} else if (ads.size() == 0) {
              SdkLog.e(TAG, "No ad in talbezo xml config file");
  					} else {
              // Language value is looked up through UserInfos for the publisher; an empty value
              // keeps the default skip texts below.
              final String lang = UserInfos.getInfos(context, adRequest.publisherId).get(languageSettings);
              for (Ad ad : ads) {
                ad.requestId = adRequest.id;
                ad.properties = adRequest.adProperties;
                // Default skip texts come from each map's entry under the "" key; a non-empty
                // language with its own entry overrides them one by one. Example: lang "fr" with
                // an "fr" entry only in skipAlertMap gives the French alert and the default
                // validate and cancel texts.
                ad.skipAlert = ad.skipAlertMap.get("");
                ad.skipValidate = ad.skipValidateMap.get("");
                ad.skipCancel = ad.skipCancelMap.get("");
                if (!lang.equals("")) {
                  if ( ad.skipAlertMap.containsKey(lang)) {
                    ad.skipAlert = ad.skipAlertMap.get(lang);
                  }
                  if ( ad.skipValidateMap.containsKey(lang)) {
                    ad.skipValidate = ad.skipValidateMap.get(lang);
                  }
                  if (  ad.skipCancelMap.containsKey(lang)) {
                    ad.skipCancel = ad.skipCancelMap.get(lang);
                  }
                }
              }
  					}
  				} catch (final XmlPullParserException e) {
  					// When parse throws, ads is never assigned and stays null, so AdLoader reports
  					// no ad available.
  					SdkLog.e(TAG, "Error while parsing talbezo xml config file. " + e);
  				} catch (final IOException e) {
  					SdkLog.e(TAG, "IOException while parsing talbezo xml config file. " + e);
  				} catch (final Exception e) {
            SdkLog.e(TAG, "Exception while parsing talbezo xml config file. ");
            e.printStackTrace();
          }
  			} else {
  				ads = null;
  			}
      } catch (final Exception e) {
        // A failure while building the URL or downloading also leaves ads null.
        SdkLog.e(TAG, "Unexpected error: " + e);
      }
			return ads;
		}

		@Override
		protected void onPostExecute(ArrayList<Ad> ads) {
      AdLoader.processAds(context, ads, adRequest.id);
		}
	}

	private String getConfigUrlWithParams() {
    final String baseUrl = Constants.CONFIG_BASE_URL;
    final HashMap<String, String> params = new HashMap<String, String>();
    params.put(publisherId, adRequest.publisherId);
    params.put(sdkVersion, "1.4.1");
    params.put(carrierName ,getCarrierName(context));
    params.put(carrierCountry ,getCarrierCountry(context));
    params.put(ipAddress , getLocalIpAddress());
    params.put(osVersion , Build.VERSION.RELEASE);
    params.put(osType ,"android");
    params.put(phoneVersion ,Build.BRAND +" "+Build.PRODUCT);
    params.put(appVersion ,getAppVersion(context));
    params.put(appBundle ,context.getPackageName());
    params.put(languageSettings ,Locale.getDefault().getLanguage());
    params.put(screenDensity , "" + context.getResources().getDisplayMetrics().density);
    params.put(connectionType ,getConnectionType(context));

    final Point size = getScreenSize(context);
    params.put(screenWidth ,size.x+"");
    params.put(screenHeight ,size.y+"");
    params.put(timeStamp ,System.currentTimeMillis()+"");

    //Fixed extra params
    params.put("nodiv", "1");
    params.put("export", "8");
    if (params.containsKey(osVersion)) {
      //Add the ref param which is a duplicate of os version
      params.put("ref", params.get(osVersion));
    }
    // Optional targeting values are added only when set. userId is sent even when empty, but
    // trackingId must also be non-empty.
    if (adRequest.adProperties.userId != null) {
      params.put("p_userid", adRequest.adProperties.userId);
    }
    if (adRequest.adProperties.trackingId != null && !adRequest.adProperties.trackingId.isEmpty()) {
      params.put("p_trackingid", adRequest.adProperties.trackingId);
    }
    if (adRequest.adProperties.targetGender != null) {
      params.put("p_gender", adRequest.adProperties.targetGender);
    }
    // A targetAge of -1 or lower means unset; 0 is still sent.
    if (adRequest.adProperties.targetAge > -1) {
      params.put("p_age", adRequest.adProperties.targetAge+"");
    }
    if (adRequest.adProperties.target != null) {
      params.put("p_target", adRequest.adProperties.target);
    }
    // Location is sent only when both coordinates are nonzero, so a point such as (0.0, 12.5) is
    // treated as unset and dropped.
    if (adRequest.userLat != 0.0 && adRequest.userLng != 0.0) {
      params.put("p_lat", adRequest.userLat+"");
      params.put("p_lng", adRequest.userLng+"");
    }
    if (adRequest.adProperties.deviceId != null) {
      params.put("p_idfa", adRequest.adProperties.deviceId);
    }

    final String urlParams = Utils.encodeAsUrlParams(params);

    String url = baseUrl;
    // An empty encoding leaves the bare base URL, with no trailing '?'.
    if (urlParams.length() > 0) {
      url += "?" + urlParams;
    }

		return url;
  }

	/**
	 * Returns the body only for HTTP 200. Any other status becomes an IOException and ends in
	 * null, as do network errors and the 10-second connection and read timeouts.
	 */
	private String downloadConfig(final String link) {
		String str = null;
		try {
			// This sets a process-wide system property, so it applies to other HTTP connections in
			// the app too.
			System.setProperty("http.keepAlive", "false");
			final HttpParams httpParameters = new BasicHttpParams();
			final int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			final int timeoutSocket =  10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			final DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			final HttpGet httpGet = new HttpGet(link);
			final String userAgent = System.getProperty("http.agent");
			httpGet.setHeader("User-Agent", userAgent);
			final HttpResponse httpResponse = httpClient.execute(httpGet);
			final int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				// The body is read into a string before the connection manager is shut down, since
				// shutdown releases the connection.
				str = EntityUtils.toString(httpResponse.getEntity());
				httpClient.getConnectionManager().shutdown();
        SdkLog.d(TAG, "String downloaded: " + str);
      } else {
				httpClient.getConnectionManager().shutdown();
				throw new IOException("Server Error. Response code:" + statusCode);
			}
		} catch (IOException e) {
			SdkLog.e(TAG, "IOException retrieving config file from url " + link, e);
			str = null;
		} catch (Exception e) {
			SdkLog.e(TAG, "Error retrieving config file from url " + link, e);
			str = null;
		}
		return str;
	}

	/**
	 * Falls back to "" when versionName is null or the package lookup throws.
	 */
	private static String getAppVersion(final Context context) {

		String version = "";
		try {
			final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;
			if (version == null) {
				version = "";
			}
		} catch (Exception e) {
			SdkLog.i(TAG, "Error retrieving app version.");
		}
		return version;

	}

	/**
	 * Wi-Fi takes precedence. Otherwise the TelephonyManager network type maps to 2G, 3G or 4G.
	 * Unmatched types give "unknown cellular" when Connectivity reports a mobile link, else
	 * "unknown". Any exception also gives "unknown".
	 */
	private static String getConnectionType(final Context context) {

		String connectionType = "";

		try {

			if (Connectivity.isConnectedWifi(context)) {
				connectionType = "wifi";
			} else {
				final TelephonyManager telephonyManager = (TelephonyManager)  context.getSystemService(Context.TELEPHONY_SERVICE);
				final int networkType = telephonyManager.getNetworkType();
				switch (networkType) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_IDEN:
				case TelephonyManager.NETWORK_TYPE_GPRS:
					connectionType = "2G";
					break;
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					connectionType = "3G";
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					connectionType = "4G";
					break;
				default:
					if (Connectivity.isConnectedMobile(context)) {
						connectionType = "unknown cellular";
					} else {
						connectionType = "unknown";
					}
					break;
				}

			}

		} catch (Exception e) {
			SdkLog.i(TAG, "Error retrieving connection type.");
			connectionType = "unknown";

		}
		return connectionType;
	}

	/**
	 * Returns the first non-loopback address of the first interface that has one, IPv4 or IPv6
	 * alike, or "" when none is found or enumeration throws.
	 */
	private static String getLocalIpAddress()
	{
		String ip = "";
		try {
			final Enumeration<NetworkInterface> en  = NetworkInterface.getNetworkInterfaces();
			while ( en.hasMoreElements()) {
				final NetworkInterface intf = en.nextElement();
				final Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while ( enumIpAddr.hasMoreElements()) {
					final InetAddress inetAddress = enumIpAddr.nextElement();
					if ( !inetAddress.isLoopbackAddress()) {
						ip = inetAddress.getHostAddress();
						if (ip == null) {
							ip = "";
						}
						return ip;
					}
				}
			}
		} catch (Exception e) {
			SdkLog.i(TAG, "Error retrieving IP address.");
		}
		return ip;
	}

	//Retrieve the network operator name
	private static String getCarrierName(final Context context) {

		String networkName = "";
		try {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			networkName = tm.getNetworkOperatorName();

			// if it's null fall back to an empty string
			if (networkName == null) {
				networkName = "";
			}
		} catch (Exception e) {
			SdkLog.i(TAG, "Error retrieving carrier name.");
		}
		return networkName;
	}

	//Retrieve the SIM country code
	private static String getCarrierCountry(final Context context) {

		// Returns the SIM country ISO code, or "" when it is null or the lookup throws.
		String networkCountry = "";
		try {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			networkCountry = tm.getSimCountryIso();

			// if it's null fall back to an empty string
			if (networkCountry == null) {
				networkCountry = "";
			}
		} catch (Exception e) {
			SdkLog.i(TAG, "Error retrieving carrier country.");
		}
		return networkCountry;

	}

	@SuppressWarnings("deprecation")
	private static Point getScreenSize(final Context context) {
		if (Build.VERSION.SDK_INT > 12) {
			final Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
			final Point size = new Point();
			display.getSize(size);
			return size;
		} else {
			final Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
			final Point size = new Point();
			size.set(display.getWidth(), display.getHeight());
			return size;
		}
	}
	
}
