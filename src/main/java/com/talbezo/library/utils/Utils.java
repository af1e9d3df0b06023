/*
 * Stateless static helpers used across the library: device id and permission checks, screen
 * orientation, url encoding, a blocking HTTP GET and opening links.
 */
package com.talbezo.library.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Utils {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isNetworkAvailable(Context context) {
        return Connectivity.isConnected(context);
    }

    /**
     * Either the fine or the coarse location permission is enough.
     */
    public static boolean checkLocationPermissionGranted(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The current screen orientation as one of the ActivityInfo.SCREEN_ORIENTATION_ values, the
     * reverse ones included.
     */
    public static int getScreenOrientation(Context context) {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // A square screen counts as landscape, because portrait needs height strictly greater than
        // width.
        boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        boolean portrait = dm.heightPixels > dm.widthPixels;
        // A device whose natural orientation is portrait is wider than high once turned.
        boolean naturalPortrait = portrait != turned;
        // Example: a phone held sideways gives ROTATION_90 and width > height, so portrait is
        // false, turned is true, naturalPortrait is true, and the result is LANDSCAPE. A tablet at
        // ROTATION_90 is taller than wide, so naturalPortrait is false and the result is
        // REVERSE_PORTRAIT.
        switch (rotation) {
            case Surface.ROTATION_90:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case Surface.ROTATION_180:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case Surface.ROTATION_270:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            default:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }

    public static String encodeAsUrlParams(HashMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Entries with a null value are dropped, key included. An empty map gives "".
            if (param.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this fallback is not reached in practice.
            return s;
        }
    }

    /**
     * Text of a VAST node (the parser has already taken off its CDATA markers), without its
     * surrounding spaces.
     */
    public static String formatText(String text) {
        return text == null ? null : text.trim();
    }

    /**
     * GETs the url, waiting at most 10 s to connect and 10 s per read.
     *
     * @return the body of a 200 response.
     * @throws IOException on any other response or a connection problem.
     */
    public static byte[] httpGet(String url) throws IOException {
        HttpParams httpParameters = new BasicHttpParams();
        // Both timeouts are in milliseconds. A new client is built for each call, so nothing is
        // shared between threads.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
        HttpConnectionParams.setSoTimeout(httpParameters, 10000);
        DefaultHttpClient client = new DefaultHttpClient(httpParameters);
        HttpGet get = new HttpGet(url);
        get.setHeader("User-Agent", System.getProperty("http.agent"));
        HttpResponse response = client.execute(get);
        int code = response.getStatusLine().getStatusCode();
        if (code != 200) {
            // Any status but 200 fails, so a 204 throws just as a 404 does.
            throw new IOException("Server Error. Response code:" + code);
        }
        // The whole body is read into memory.
        return EntityUtils.toByteArray(response.getEntity());
    }

    /**
     * Opens the url in the browser, or the app that handles it.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is needed when the context is not an Activity, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            SdkLog.e("Utils", "Can't open " + url + ": " + e);
        }
    }
}
