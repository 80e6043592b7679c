/*
 * Sends caught throwables to Android's log under one tag, at warning level for recovered errors
 * and error level for failures and unexpected ones.
 */
package lab.prada.collage.logging;

import android.util.Log;

/**
 * Where the app's caught errors go: the log, each with its stack trace. log is for what the app
 * recovers from, report for a failed request or job, logException for an unexpected throwable.
 */
public class ErrorLogger {
    /**
     * Every entry carries this tag, so one log filter shows them all.
     */
    private static final String TAG = "Collage";

    public static void log(Throwable t) {
        Log.w(TAG, "recovered", t);
    }

    public static void report(Throwable t) {
        Log.e(TAG, "failed", t);
    }

    public static void logException(Throwable t) {
        Log.e(TAG, "unexpected", t);
    }
}
