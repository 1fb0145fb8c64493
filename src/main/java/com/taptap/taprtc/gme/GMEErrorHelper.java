/*
 * Turns a GME integer result into control flow: zero returns normally, and every other value
 * throws a TapRTCException carrying a negative code and a message, so callers can pass any result
 * in without branching first.
 */
package com.taptap.taprtc.gme;

import com.taptap.taprtc.TapRTCException;

public class GMEErrorHelper {

    /**
     * Several codes can share one outcome: 7001, 10005 and 7004 all become -3. A code that isn't
     * listed, say 1234, falls out of the switch and throws -1.
     */
    public static void checkGMEError(int code) throws TapRTCException {
        switch (code) {
            case 0:
                return;
            case 7006:
                throw new TapRTCException(-4, "Auth failed!");
            case 1202:
                throw new TapRTCException(-11, "Room not exited!");
            case 1201:
                throw new TapRTCException(-12, "Room not exist!");
            case 7007:
                throw new TapRTCException(-5, "Already in room!");
            case 1101:
                throw new TapRTCException(-10, "SDK not init!");
            case 1004:
                throw new TapRTCException(-9, "Invalid arguments!");
            case 7009:
                throw new TapRTCException(-6, "No permission!");
            case 7001:
            case 10005:
            case 7004:
                throw new TapRTCException(-3, "Net error!");
            case 1005:
            case 7000:
                throw new TapRTCException(-8, "Timeout!");
            case 1006:
                //标识功能没开发或已废弃
                throw new TapRTCException(-2, "Not implement!");
            case 7014:
                //发送的语音包错乱
                throw new TapRTCException(-7, "So broken!");
            case 1301:
                throw new TapRTCException(-13, "Device error!");
        }
        throw new TapRTCException(-1, "Unknown error!");
    }

}
