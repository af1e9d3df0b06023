/*
 * A single static level gates every log call, and each tag gets a shared prefix.
 */
package com.talbezo.library.utils;

import android.util.Log;

/**
 * Logcat output of the library, filtered by the current level: errors only in production, every
 * log with the test level (see Talbezo.setDebugLogsEnable).
 */
public class SdkLog {

    /**
     * Every library tag shares this prefix, so logcat can filter them together.
     */
    private static final String PREFIX = "Talbezo ";

    /**
     * Android priorities rise from VERBOSE to ERROR, and a message prints when level <= its
     * priority. At ERROR only e prints; at VERBOSE everything prints.
     */
    private static int level = Log.ERROR;

    public static void setTestLogLevel() {
        level = Log.VERBOSE;
    }

    public static void setProductionLogLevel() {
        level = Log.ERROR;
    }

    public static void d(String tag, String msg) {
        if (level <= Log.DEBUG) {
            Log.d(PREFIX + tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (level <= Log.INFO) {
            Log.i(PREFIX + tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (level <= Log.WARN) {
            Log.w(PREFIX + tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (level <= Log.ERROR) {
            Log.e(PREFIX + tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        if (level <= Log.ERROR) {
            Log.e(PREFIX + tag, msg, t);
        }
    }
}
