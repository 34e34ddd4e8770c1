/*
 * Thin wrappers over android.util.Log.
 */
package com.telveza.ads.utils;

import android.util.Log;

public class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logThrowable(String tag, Throwable throwable) {
        // A throwable with no message is logged with the text null, together with its stack trace.
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }
}
