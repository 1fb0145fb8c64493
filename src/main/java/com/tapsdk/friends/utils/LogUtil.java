/*
 * Sends SDK log text to Android's log under one fixed tag. Debug output is gated by a static flag
 * that setIsDebug sets, while error output is written whatever the flag says.
 */
package com.tapsdk.friends.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "TDSFriend";
    /**
     * Starts false, so logd prints nothing until setIsDebug(true) is called.
     */
    private static boolean IS_DEBUG;

    public static void setIsDebug(boolean isDebug) {
        IS_DEBUG = isDebug;
    }

    public static boolean isIsDebug() {
        return IS_DEBUG;
    }


    public static void logd(String msg) {
        if (IS_DEBUG) {
            if (msg == null || msg.length() == 0) return;
            Log.d(TAG, msg);
            // Debug text is also echoed to standard output.
            System.out.println(msg);
        }
    }

    public static void loge(String msg) {
        // Null or empty messages are dropped here without regard to the debug flag.
        if (msg == null || msg.length() == 0) return;
        Log.e(TAG, msg);

    }
}
