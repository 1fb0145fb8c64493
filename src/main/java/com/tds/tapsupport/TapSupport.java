package com.tds.tapsupport;

/**
 * Called by the support dialog right after it is dismissed. The module keeps no poll or state to
 * pause or resume, so both are empty.
 */
public class TapSupport {
    public static void pause() {
    }

    public static void resume() {
    }
}
