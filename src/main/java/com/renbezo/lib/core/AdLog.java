package com.renbezo.lib.core;

import android.util.Log;

/**
 * The SDK's one log, written to logcat under the tag "AdLog".
 */
public class AdLog {
    private static final String TAG = "AdLog";

    /**
     * log and debug write the same thing at debug level.
     */
    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(Throwable e) {
        // String.valueOf lets a null throwable log as "null" instead of throwing here.
        Log.e(TAG, String.valueOf(e), e);
    }
}
