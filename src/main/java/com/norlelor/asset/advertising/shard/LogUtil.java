package com.norlelor.asset.advertising.shard;

import android.util.Log;

/**
 * Log helper of the ad library; each call writes the message under the given tag through
 * android.util.Log at the level of its name.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
