/*
 * Static logging helpers that write every message under the single tag "tool", prefixing the
 * caller's tag to the text. Only d() is gated: it logs when the tag was loggable at DEBUG at class
 * load or forced at runtime. i, w and e always log.
 */
package com.cylerex.common;

import android.util.Log;

public class LogUtil {
    public static final String TAG = "tool";
    /**
     * Read once at class initialisation, so later changes to the log level are not seen;
     * setForceLoging is the runtime switch.
     */
    private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);
    private static boolean mForceLoging = false;

    public static void setForceLoging(boolean forceLoging) {
        mForceLoging = forceLoging;
    }

    public static void d(String tag, String msg) {
        if (DEBUG || mForceLoging) {
            Log.d(TAG, tag + ":" + msg);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(TAG, tag + ":" + msg);
    }

    public static void w(String tag, String msg) {
        Log.w(TAG, tag + ":" + msg);
    }

    public static void e(String tag, String msg) {
        Log.e(TAG, tag + ":" + msg);
    }

    /**
     * Here the first argument is the message, not a tag, and the throwable's stack trace is logged
     * with it.
     */
    public static void e(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }
}
