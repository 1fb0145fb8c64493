/*
 * Looks up the account on every request. For an LCAccount, it rebuilds the request with three
 * signing headers before passing it on.
 */
package com.tds.common.net.intercerptor;

import com.tds.common.account.LCAccount;
import com.tds.common.account.TdsAccount;
import com.tds.common.net.TdsHttp;
import com.tds.common.net.util.HttpUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs each request with the account the provider gives at that moment. Without an LCAccount
 * the request goes on unchanged.
 */
public class AuthInterceptor implements TdsHttp.Interceptor {
    private final TDSAccountProvider accountProvider;

    public interface TDSAccountProvider {
        TdsAccount<?> getTdsAccount();
    }

    public AuthInterceptor(TDSAccountProvider accountProvider) {
        this.accountProvider = accountProvider;
    }

    @Override
    public TdsHttp.Response intercept(Chain chain) throws IOException {
        TdsHttp.Request request = chain.request();
        TdsAccount<?> account = accountProvider.getTdsAccount();
        // A null account also fails instanceof, so it passes through unchanged as well.
        if (!(account instanceof LCAccount)) {
            return chain.proceed(request);
        }
        LCAccount lcAccount = (LCAccount) account;
        Map<String, String> authHeaders = new HashMap<>();
        authHeaders.put("X-LC-Id", lcAccount.clientId);
        // The sign is computed from the client token on every request, not cached.
        authHeaders.put("X-LC-Sign", HttpUtil.getLcSign(lcAccount.clientToken));
        authHeaders.put("X-LC-Session", lcAccount.sessionToken);
        // The auth headers are added after the request's own, so same-named headers already on the
        // request are overwritten.
        TdsHttp.Request newRequest = new TdsHttp.Request.Builder()
                .url(request.url())
                .addHeaders(request.headers)
                .addHeaders(authHeaders)
                .method(request.method(), request.body)
                .build();
        return chain.proceed(newRequest);
    }
}
