/*
 * Thin wrapper over android.util.Log: each public method passes one LogTypes value to makeLog,
 * which drops the message when logging is off or the message is null and otherwise calls the
 * matching Log method.
 */
package com.soldatia.companionappsdk;

import android.util.Log;

class Logger {

    /**
     * Private with no setter, so it stays true and every non-null message is logged.
     */
    private static boolean sLogsAllowed = true;

    public static void e(String TAG, String message) {
        makeLog(LogTypes.e, TAG, message);
    }

    public static void d(String TAG, String message) {
        makeLog(LogTypes.d, TAG, message);
    }

    public static void i(String TAG, String message) {
        makeLog(LogTypes.i, TAG, message);
    }

    public static void w(String TAG, String message) {
        makeLog(LogTypes.w, TAG, message);
    }

    private static void makeLog(LogTypes type, String TAG, String message) {
        if(sLogsAllowed) {
            // The android.util.Log methods reject a null message, so a null message is skipped
            // here.
            if(message != null) {
                switch (type) {
                case e:
                    Log.e(TAG , message);
                    break;
                case d:
                    Log.d(TAG , message);
                    break;
                case i:
                    Log.i(TAG , message);
                    break;
                case w:
                    Log.w(TAG , message);
                    break;
                default:
                    break;
                }
            }
        }
    }

    private enum LogTypes {
        e, d, i, w;
    }

}
