package util;

import android.util.Log;

/** Writes caught exceptions and errors to the log, one Log.e each. */
public class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    public static void log(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void logException(Exception ex) {
        log(ex);
    }

    public static void logError(Error err) {
        log(err);
    }
}
