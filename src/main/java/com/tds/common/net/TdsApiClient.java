/*
 * Each public get/post overload funnels into request, filling the query, headers or body it lacks
 * with null and fixing the HTTP method. request defers all work until subscription. It then builds
 * the URL, sends through the shared TdsHttp.Client with its interceptors, and parses a 2xx body
 * with JsonUtil according to the TypeRef. The base URL and client are fixed at build time from the
 * Builder.
 */
package com.tds.common.net;

import com.tds.common.net.exception.ServerException;
import com.tds.common.net.json.JsonUtil;
import com.tds.common.net.json.TypeRef;
import com.tds.common.net.util.HttpUtil;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.Subscriber;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends requests to one base URL through a TdsHttp.Client. Every call returns a cold Observable:
 * the request is sent on each subscription, and its reply is emitted once, then completed.
 * A 2xx reply is a success whatever its body says; any other status fails with ServerException,
 * and a network failure with its IOException.
 */
public class TdsApiClient {
    /**
     * Makes JsonUtil hand back the raw body text for the untyped overloads.
     */
    private static final TypeRef<String> STRING = new TypeRef<String>() {
    };

    private final String baseUrl;
    private final TdsHttp.Client tdsClient;

    private TdsApiClient(Builder builder) {
        // A null base URL counts as empty, so it behaves like an unset base.
        String url = builder.baseUrl == null ? "" : builder.baseUrl;
        if (!url.isEmpty() && !isAbsolute(url)) {
            url = "https://" + url;
        }
        baseUrl = url;
        tdsClient = builder.tdsClient;
    }

    public Observable<String> getAsync(String path, Map<String, String> query, Map<String, String> headers) {
        return request(STRING, "GET", path, query, headers, null);
    }

    public <T> Observable<T> getAsync(TypeRef<T> typeRef, String path, Map<String, String> query) {
        return request(typeRef, "GET", path, query, null, null);
    }

    public <T> Observable<T> getAsync(TypeRef<T> typeRef, String path, Map<String, String> query,
                                      Map<String, String> headers) {
        return request(typeRef, "GET", path, query, headers, null);
    }

    public Observable<String> postAsync(String path, Map<String, String> query, Map<String, String> headers,
                                        JSONObject body) {
        return request(STRING, "POST", path, query, headers, body);
    }

    public <T> Observable<T> postAsync(TypeRef<T> typeRef, String path, JSONObject body) {
        return request(typeRef, "POST", path, null, null, body);
    }

    public <T> Observable<T> postAsync(TypeRef<T> typeRef, String path, Map<String, String> query,
                                       Map<String, String> headers, JSONObject body) {
        return request(typeRef, "POST", path, query, headers, body);
    }

    private <T> Observable<T> request(final TypeRef<T> typeRef, final String method, final String path,
                                      final Map<String, String> query, final Map<String, String> headers,
                                      final JSONObject body) {
        return Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                String url = HttpUtil.buildUrl(isAbsolute(path) ? path : baseUrl + path, query);
                String bodyText = null;
                // POST always carries a body, "{}" when none is given; GET keeps null, which send
                // turns into a request with no body.
                if ("POST".equals(method)) {
                    bodyText = body == null ? "{}" : body.toString();
                }
                TdsHttp.Request request = new TdsHttp.Request.Builder()
                        .url(url)
                        .addHeaders(headers)
                        .method(method, bodyText)
                        .build();
                T result;
                try {
                    TdsHttp.Response response = tdsClient.execute(request);
                    // Example: 199 and 300 fail, while 200 through 299 pass; a non-2xx body is
                    // kept raw in the exception and is not parsed.
                    if (response.code() < 200 || response.code() >= 300) {
                        subscriber.onError(new ServerException(response.code(), response.message(), response.body()));
                        return;
                    }
                    // Parse failures reach the subscriber as JSONException, including a body that
                    // is not a JSON object when the TypeRef names a plain class.
                    result = JsonUtil.parse(response.body(), typeRef);
                } catch (IOException e) {
                    subscriber.onError(e);
                    return;
                } catch (JSONException e) {
                    subscriber.onError(e);
                    return;
                }
                // Reached only after a successful parse; every failure path returns right after
                // onError, so nothing else is emitted.
                subscriber.onNext(result);
                subscriber.onCompleted();
            }
        });
    }

    private static boolean isAbsolute(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    public static class Builder {
        private String baseUrl;
        private TdsHttp.Client tdsClient;

        /**
         * A URL without a scheme gets "https://" in front. An empty base URL leaves paths as they
         * are, for clients that only send absolute URLs.
         */
        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder tdsClient(TdsHttp.Client tdsClient) {
            this.tdsClient = tdsClient;
            return this;
        }

        /**
         * The fields are read once here, so changes made to the Builder afterwards do not affect
         * the built client.
         */
        public TdsApiClient build() {
            return new TdsApiClient(this);
        }
    }
}
