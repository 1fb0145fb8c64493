package com.tapsdk.moment;

import java.lang.reflect.Method;

/**
 * Reaches XD's host SDK by reflection when the game ships it.
 */
public class XDSDKHelper {
    private static final String XD_SDK_CLASS = "com.xd.xdsdk.XDSDK";

    public interface InvokeHandler {
        void onResult(int state, String tapToken);
    }

    public static boolean hasXDSdk() {
        try {
            Class.forName(XD_SDK_CLASS);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * state 0 with the token, or 1 with null when the XD SDK cannot give one.
     */
    public static void getCurrentTapToken(boolean forceRefresh, InvokeHandler handler) {
        String token = null;
        try {
            Method method = Class.forName(XD_SDK_CLASS).getMethod("getAccessToken", boolean.class);
            token = (String) method.invoke(null, forceRefresh);
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.onResult(token != null ? 0 : 1, token);
    }
}
