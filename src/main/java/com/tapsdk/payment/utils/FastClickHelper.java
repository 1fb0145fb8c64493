package com.tapsdk.payment.utils;

import android.os.SystemClock;

/**
 * Tells a repeated tap apart: a call within INTERVAL_MS of the last accepted one is a fast click.
 */
public class FastClickHelper {
    private static final long INTERVAL_MS = 1000;

    private long lastClickTime = -1;

    /**
     * The first call gives false. A call that gives false is recorded as the last accepted one.
     */
    public boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime >= 0 && now - lastClickTime < INTERVAL_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
