/*
 * Wraps Android logging under one tag; messages are dropped unless the static DEBUG flag, false by
 * default, is set.
 */
package themis;

import android.util.Log;

public final class ThemisLog {
    private static final String LOG_TAG = "Themis.java";

    public static boolean DEBUG;

    public static void logError(String s) {
        if (DEBUG) {
            Log.e(LOG_TAG, s);
        }
    }

    public static void logInfo(String s) {
        if (DEBUG) {
            Log.i(LOG_TAG, s);
        }
    }
}
