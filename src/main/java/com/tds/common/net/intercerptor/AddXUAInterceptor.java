/*
 * Copies each incoming request into a new one with an X-UA header added, then passes the copy down
 * the chain.
 */
package com.tds.common.net.intercerptor;

import com.tds.common.net.TdsHttp;
import com.tds.common.net.XUAParams;

import java.io.IOException;
import java.util.Collections;

/**
 * Adds the "X-UA" header, built from the params for each request.
 */
public class AddXUAInterceptor implements TdsHttp.Interceptor {
    private final XUAParams xuaParams;

    public AddXUAInterceptor(XUAParams xuaParams) {
        this.xuaParams = xuaParams;
    }

    @Override
    public TdsHttp.Response intercept(Chain chain) throws IOException {
        TdsHttp.Request request = chain.request();
        // X-UA is added after the existing headers, so it replaces any X-UA already set, and
        // getXUAValue runs again for every request.
        TdsHttp.Request newRequest = new TdsHttp.Request.Builder()
                .url(request.url())
                .addHeaders(request.headers)
                .addHeaders(Collections.singletonMap("X-UA", xuaParams.getXUAValue()))
                .method(request.method(), request.body)
                .build();
        return chain.proceed(newRequest);
    }
}
