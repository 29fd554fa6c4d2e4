/*
 * Replacement for the utility library's Logger: android.util.Log under one tag, debug lines only
 * while logDebug is on.
 */
package jp.co.vellato.android.extension;

import android.util.Log;

public class Logger {
    public static boolean logDebug = false;
    public static String tag = "Logger";

    public static void d(String msg) {
        if (logDebug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void d(String msg, Throwable t) {
        if (logDebug) {
            Log.d(tag, String.valueOf(msg), t);
        }
    }

    public static void e(String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
