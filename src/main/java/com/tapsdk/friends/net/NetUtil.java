/*
 * Creates the HTTP client for friend requests, with an AddXUAInterceptor built from
 * makeCommonHeaders, and registers it with Skynet under the name "TDSFriendsSDK" that
 * JsonWithHeadRequest looks up. initSkyNet has to run before the first request is constructed.
 */
package com.tapsdk.friends.net;

import android.app.Application;
import android.text.TextUtils;

import com.tapsdk.friends.constants.ServerApi;
import com.tds.common.entities.TapConfig;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.net.TdsHttp;
import com.tds.common.net.XUAParams;
import com.tds.common.net.intercerptor.AddXUAInterceptor;
import com.tds.common.utils.GUIDHelper;

import java.util.Locale;

public class NetUtil {

    public static void initSkyNet(Application application, TapConfig tapConfig) {

        TdsHttp.Client client = TdsHttp.newClientBuilder()
                .trustAllCerts(false)
                .addInterceptor(new AddXUAInterceptor(makeCommonHeaders(application)))
                .build();
        String serverUrl = tapConfig.serverUrl;
        // Without an explicit serverUrl the host comes from the client id: its first eight
        // characters, lowercased, in front of ServerApi.BASE_URL.url, e.g. "AbCdEfGh99" gives
        // "abcdefgh" plus that suffix. The client id must then be at least eight characters long,
        // or substring throws.
        if (TextUtils.isEmpty(tapConfig.serverUrl)) {
            serverUrl = tapConfig.clientId.substring(0, 8).toLowerCase(Locale.US) + ServerApi.BASE_URL.url;
        }
        TdsApiClient apiClient = new TdsApiClient.Builder()
                .baseUrl(serverUrl)
                .tdsClient(client)
                .build();
        Skynet.getInstance().registerTdsClient("TDSFriendsSDK", apiClient);
    }

    public static XUAParams makeCommonHeaders(Application application) {
        GUIDHelper.INSTANCE.init(application);
        return XUAParams.getCommonXUAParams("TDSFriendsSDK", 31803001, "3.18.3");
    }
}
