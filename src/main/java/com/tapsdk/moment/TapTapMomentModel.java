/*
 * Fetches the current access token for TapMoment and reports it through GetTapTokenListener.
 * getAccessToken takes the XDSDK route when XDSDKHelper reports it is present, but both routes end
 * in getTapTokenByISC, which asks the TapLogin service over ISC and answers the listener.
 */
package com.tapsdk.moment;

import com.tds.common.isc.IscException;
import com.tds.common.isc.IscServiceManager;
import com.tds.common.reactor.exceptions.FlowException;

/**
 * Desc: TapTapMoment数据请求Model类
 */

public class TapTapMomentModel {

    public interface GetTapTokenListener {

        void onSuccess(String token);

        void onFail(FlowException e);

    }

    /**
     * 存在XDSDK时经由XDSDK，否则走ISC
     *
     * @param forceRefresh 是否刷新Token
     * @param listener 回调
     */
    public void getAccessToken(boolean forceRefresh, GetTapTokenListener listener) {
        if (XDSDKHelper.hasXDSdk()) {
            getTapTokenByXDSDK(forceRefresh, listener);
        } else {
            getTapTokenByISC(listener);
        }
    }

    /**
     * 通过XDSDK获取tapToken
     */
    public void getTapTokenByXDSDK(boolean forceRefresh, GetTapTokenListener listener) {
        XDSDKHelper.getCurrentTapToken(forceRefresh, new XDSDKHelper.InvokeHandler() {

            @Override
            public void onResult(int state, String tapToken) {
                // forceRefresh only reaches XDSDKHelper, and the ISC call below takes no such
                // flag.
                getTapTokenByISC(listener);
            }

        });
    }

    /**
     * 通过ISC获取tapToken
     */
    public void getTapTokenByISC(GetTapTokenListener listener) {
        try {
            String accessTokenJson = (String) IscServiceManager.service("TapLogin").method("currentAccessToken").call();
            listener.onSuccess(accessTokenJson);
        } catch (IscException e) {
            e.printStackTrace();
            // Only IscException is mapped, to a FlowException with code 9999 and the same message.
            // A RuntimeException thrown from onSuccess passes through unchanged.
            listener.onFail(new FlowException(9999, e.getMessage()));
        }
    }

}
