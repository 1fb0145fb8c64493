/*
 * Static facade that delegates every call to one TapCommonImpl created at class load, so all
 * callers share its configuration and initialization state.
 */
package com.tds.common;

import com.tds.common.annotation.Keep;
import com.tds.common.entities.TapConfig;

@Keep
public class TapCommon {
    private static ITapCommon tapCommon = new TapCommonImpl();

    public static void init(TapConfig tapConfig) {
        tapCommon.init(tapConfig);
    }

    public static TapConfig getTapConfig() {
        return tapCommon.getTapConfig();
    }

    public static boolean isTapCommonInitialized() {
        return tapCommon != null && tapCommon.isInitialized();
    }
}
