/*
 * Thin wrappers over android.util.Log at info, debug and error levels; String.valueOf logs a null
 * message as the text "null".
 */
package com.braranix.hoclib.adlib.utils;

import android.util.Log;

public final class Logger {
    public static void log(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
