/*
 * Gathers device, app and network attributes into a map keyed by short parameter names. getInfos
 * builds the map once on its first call and caches it in a static field, so later calls return the
 * same map and ignore their arguments, including a different publisherId. Each helper catches its
 * own exceptions and returns an empty string or "unknown" instead of null. The exception is
 * getScreenSize, which casts the context to Activity.
 */
package com.talbezo.library.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;

public class UserInfos {

	private static final String TAG = "UserInfos";
	
	/**
	 * Never reset, so values such as the IP address and connection type describe the moment of the
	 * first call.
	 */
	private static HashMap<String, String> infos = null;

	/**
	 * These constants are the keys of the map, not the values.
	 */
	public static final String publisherId 	= "n";

	public static final String sdkVersion 	= "p_sdk";
	public static final String carrierName 	= "p_carrier";
	public static final String carrierCountry = "p_country";
	public static final String ipAddress 	= "p_ip";
	public static final String osVersion 	= "p_os_version";
	public static final String osType 	= "p_os_type";
	public static final String phoneVersion = "p_device";
	public static final String appVersion 	= "p_app_version";
	public static final String timeStamp    = "timestamp";
	public static final String appBundle 	= "p_app";
	public static final String languageSettings = "p_lang";
	public static final String screenDensity = "p_screen";
	public static final String connectionType = "p_connection";
	public static final String screenHeight = "p_height";
	public static final String screenWidth = "p_width";

	
	/**
	 * The context must be an Activity on the first call, because the cast in getScreenSize is not
	 * inside a try block.
	 */
	public static HashMap<String, String> getInfos(Context context, String publisherId) {
		if (infos == null) {
			infos = new HashMap<String, String>();
			infos.put(UserInfos.publisherId, publisherId);
			infos.put(sdkVersion, "1.4.1");
			
			infos.put(carrierName, getCarrierName(context));
			infos.put(carrierCountry, getCarrierCountry(context));
			infos.put(ipAddress, getLocalIpAddress());
			infos.put(osVersion, Build.VERSION.RELEASE);
			infos.put(osType, "android");
			infos.put(phoneVersion, Build.BRAND + " " + Build.PRODUCT);
			infos.put(appVersion, getAppVersion(context));
			infos.put(appBundle, context.getPackageName());
			infos.put(languageSettings, Locale.getDefault().getLanguage());
			// The display density is stored as the text form of a float, for example 2.0 becomes
			// "2.0".
			infos.put(screenDensity, "" + context.getResources().getDisplayMetrics().density);
			infos.put(connectionType, getConnectionType(context));
			Point screenSize = getScreenSize(context);
			infos.put(screenWidth, "" + screenSize.x);
			infos.put(screenHeight, "" + screenSize.y);
			
		}
		return infos;
	}
	
	private static String getAppVersion(Context context) {
		String version = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// versionName may be null, so it is replaced by an empty string; a failed lookup also
			// leaves the empty default.
			version = pInfo.versionName;
			if (version == null)
				version = "";

		} catch (Exception e) {
			SdkLog.i(TAG, "Error retrieving app version.");
		}
		return version;
	}
	
	private static String getConnectionType(Context context) {
		String connectionType = "";
		try 
		{
			// Wi-Fi is checked first; the telephony network type is consulted only when Wi-Fi is
			// not connected.
			if (Connectivity.isConnectedWifi(context))
			{
				connectionType = "wifi";
			}
			else 
			{
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				int netType = telephonyManager.getNetworkType();
				// Groups radio types into generations, for example NETWORK_TYPE_HSPA gives "3G"
				// and NETWORK_TYPE_LTE gives "4G".
				switch (netType) {
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_IDEN:
						connectionType = "2G";
					break;
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_UMTS:
						connectionType = "3G";
					break;
					case TelephonyManager.NETWORK_TYPE_LTE:
						connectionType = "4G";
					break;
					default:
						// For an unlisted network type, the connection is reported as cellular
						// only if a mobile connection is active.
						if (Connectivity.isConnectedMobile(context))
							connectionType = "unknown cellular";
						else
							connectionType = "unknown";
					break;
				}
			}
		} catch (Exception e) {
			SdkLog.i(TAG, "Error retrieving connection type.");
			// Any failure, such as a missing telephony service, yields "unknown".
			connectionType = "unknown";
		}
		return connectionType;
	}

	private static String getLocalIpAddress() {
		try {

			// Returns the first non-loopback address in enumeration order, which may be IPv4 or
			// IPv6. If there are no interfaces, getNetworkInterfaces can return null, and the
			// resulting exception ends in an empty string.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {

				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {

					InetAddress inetAddress = enumIpAddr.nextElement();

					if (!inetAddress.isLoopbackAddress()) {
						String ipAddress = inetAddress.getHostAddress();
						if (ipAddress == null)
							ipAddress = "";
						return ipAddress;
					}
				}
			}
		} catch (Exception ex) {
			SdkLog.i(TAG, "Error retrieving IP address.");
		}
		return "";
	}

	private static String getCarrierName(Context c) {
		String carrierName = "";
		try {
			TelephonyManager manager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			// This is the operator name of the current network, which can differ from the carrier
			// that issued the SIM.
			carrierName = manager.getNetworkOperatorName();
			if (carrierName == null)
				carrierName = "";
		} catch (Exception e) {
			SdkLog.i(TAG, "Error retrieving carrier name.");
		}
		return carrierName;
	}

	private static String getCarrierCountry(Context c) {
		String carrierCountry = "";
		try {
			TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			// The country comes from the SIM, not from the network the device is registered on.
			carrierCountry = tm.getSimCountryIso();
			if (carrierCountry == null)
				carrierCountry = "";
		} catch (Exception e) {
			SdkLog.i(TAG, "Error retrieving carrier country.");
		}
		return carrierCountry;
	}
	

    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi") 
    private static Point getScreenSize(Context context) {
    	Point size = null;
	    // API 13 added Display.getSize; older releases fall back to the deprecated width and
	    // height getters. Both give pixel sizes of the default display.
	    if (Build.VERSION.SDK_INT > 12) {
	    	Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
	    	size = new Point();
	    	display.getSize(size);
	    } else {
	    	Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
	    	size = new Point();
	    	size.set(display.getWidth(), display.getHeight());
	    }
        return size;
    }
    
	
}
