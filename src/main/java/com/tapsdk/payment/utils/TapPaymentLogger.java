package com.tapsdk.payment.utils;

import android.util.Log;

public class TapPaymentLogger {
    private static final String TAG = "TapPayment";

    // debug output is disabled
    public static void d(String msg) {
    }

    /**
     * A null message is logged as "null".
     */
    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
