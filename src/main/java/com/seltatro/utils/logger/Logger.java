/*
 * Thin static wrapper over android.util.Log that fixes the tag, so all of the app's messages can
 * be filtered by that one tag.
 */
package com.seltatro.utils.logger;

import android.util.Log;

/**
 * The app's log, written to android's Log under one tag.
 */
public class Logger {
    private static final String TAG = "seltatro";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }

    public static void e(Throwable tr) {
        // getMessage may be null; String.valueOf turns that into the text "null", so Log always
        // gets a message.
        Log.e(TAG, String.valueOf(tr.getMessage()), tr);
    }
}
