/*
 * Thin wrapper over android.util.Log that maps four severity methods onto one switch, so a single
 * static flag can silence all SDK logging and null messages are skipped.
 */
package com.soldatia.uploadsdk;

import android.util.Log;

class Logger {

    private enum LogTypes {e, d, i, w}

    /**
     * Static and non-final, so changing it affects every caller in the process at once.
     */
    private static boolean sLogsAllowed = true; // set to false to disable logging

    /**
     * @param tag - activity or fragment tag
     * @param msg - message who will be logged
     */

    public static void e(String tag, String msg) {
        makeLog(LogTypes.e, tag, msg);
    }

    public static void d(String tag, String msg) {
        makeLog(LogTypes.d, tag, msg);
    }

    public static void i(String tag, String msg) {
        makeLog(LogTypes.i, tag, msg);
    }

    public static void w(String tag, String msg) {
        makeLog(LogTypes.w, tag, msg);
    }

    private static void makeLog(LogTypes type, String tag, String msg) {
        // Null messages are dropped silently; for example, makePostRequest logs mParams, which
        // stays null when no params were set.
        if (sLogsAllowed && msg != null) {
            switch (type) {
                case e:
                    Log.e(tag, msg);
                    break;
                case d:
                    Log.d(tag, msg);
                    break;
                case i:
                    Log.i(tag, msg);
                    break;
                case w:
                    Log.w(tag, msg);
                    break;
                default:
                    break;
            }
        }
    }
}
