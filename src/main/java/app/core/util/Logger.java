/*
 * Writes errors to logcat under one tag, with the throwable's stack trace.
 */
package app.core.util;

import android.util.Log;

public class Logger {
    public static final String TAG = "Recipes";

    public static void logException(Exception ex) {
        Log.e(TAG, ex.toString(), ex);
    }

    public static void logError(Error error) {
        Log.e(TAG, error.toString(), error);
    }
}
