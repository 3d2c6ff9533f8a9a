/*
 * Wraps android.util.Log behind four level methods that all go through makeLog, which writes only
 * when logging is enabled.
 */
package uk.co.ee.soldatia.helpers;

import android.util.Log;

public class Logger {

    /**
     * As a compile-time false, this leaves the decision entirely to the SharedPrefs logging flag.
     */
    public static final boolean LOGS_ALLOWED = false;

    /**
     * Each constant's name matches the Log method it maps to in makeLog.
     */
    private enum LogTypes {e, d, i, w}

    public static void e(String tag, String message) {
        makeLog(LogTypes.e, tag, message);
    }

    public static void d(String tag, String message) {
        makeLog(LogTypes.d, tag, message);
    }

    public static void i(String tag, String message) {
        makeLog(LogTypes.i, tag, message);
    }

    public static void w(String tag, String message) {
        makeLog(LogTypes.w, tag, message);
    }

    /**
     * The preference is read on every call, so turning it on or off affects the very next message.
     */
    private static void makeLog(LogTypes type, String tag, String message) {
        // Null messages are skipped, as in the SDK loggers.
        if ((LOGS_ALLOWED || SharedPrefs.isLoggingEnabled()) && message != null) {
            switch (type) {
                case e:
                    Log.e(tag, message);
                    break;
                case d:
                    Log.d(tag, message);
                    break;
                case i:
                    Log.i(tag, message);
                    break;
                case w:
                    Log.w(tag, message);
                    break;
                default:
                    break;
            }
        }
    }

}
