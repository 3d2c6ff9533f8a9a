package uk.co.ee.soldatia.helpers;

/**
 * All four level methods forward to makeLog, so what gets output is decided in that one place.
 */
public class Logger {

    public static final boolean LOGS_ALLOWED = false;

    /**
     * Constant names match the public method names.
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

    private static void makeLog(LogTypes type, String tag, String message) {
    }

}
