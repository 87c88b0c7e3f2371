/*
 * Sends every SDK message to Android's log under the one tag "Repro". debug writes at verbose
 * level, not debug level, and logException writes at warning level with the stack trace.
 */
package io.repro.android;

import android.util.Log;

/**
 * The SDK's log, under one tag.
 */
public class Logger {

    private static final String TAG = "Repro";

    public static void debug(String message) {
        Log.v(TAG, message);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static void logWarn(String message) {
        Log.w(TAG, message);
    }

    public static void logError(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    public static void logException(String message, Throwable t) {
        Log.w(TAG, message, t);
    }
}
