package com.tds.common.notch;

import android.os.Build;
import android.view.Window;
import android.view.WindowInsets;

/**
 * Tells whether a full-screen window sits on a screen with a display cutout (API 28+).
 */
public class NotchTools {
    private static final NotchTools FULL_SCREEN_TOOLS = new NotchTools();

    public static NotchTools getFullScreenTools() {
        return FULL_SCREEN_TOOLS;
    }

    /**
     * False before API 28 and while the window's decor view is not attached.
     */
    public boolean isNotchScreen(Window window) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        WindowInsets insets = window.getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }
}
