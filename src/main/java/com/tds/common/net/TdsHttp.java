/*
 * Client.execute starts a RealChain at index 0. Each proceed hands the request to the interceptor
 * at that index, together with a chain one step further along. Once the index passes the last
 * interceptor, the chain calls send. send converts the request to okhttp, executes it
 * synchronously and reads the whole body into a Response. Interceptors swap in a request by
 * building a new one with Request.Builder and passing it to proceed.
 */
package com.tds.common.net;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * A small HTTP layer over okhttp: requests pass through the interceptors in the order they were
 * added, and the last link of the chain sends them.
 */
public class TdsHttp {
    /**
     * Content type of every request body that send posts.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static Client.Builder newClientBuilder() {
        return new Client.Builder();
    }

    public interface Interceptor {
        Response intercept(Chain chain) throws IOException;

        interface Chain {
            Request request();

            Response proceed(Request request) throws IOException;
        }
    }

    public static class Request {
        private final String url;
        private final String method;
        /**
         * This is the builder's own map, not a copy; the interceptors here copy it into a fresh
         * Builder rather than changing it.
         */
        public final Map<String, String> headers;
        /**
         * JSON text, null for GET.
         */
        public final String body;

        private Request(Builder builder) {
            url = builder.url;
            method = builder.method;
            headers = builder.headers;
            body = builder.body;
        }

        public String url() {
            return url;
        }

        public String method() {
            return method;
        }

        public static class Builder {
            private String url;
            /**
             * Default used when method() is never called, with the body left null.
             */
            private String method = "GET";
            private final Map<String, String> headers = new LinkedHashMap<>();
            private String body;

            public Builder url(String url) {
                this.url = url;
                return this;
            }

            /**
             * Adds to the headers already set; a name given again takes the new value.
             */
            public Builder addHeaders(Map<String, String> headers) {
                if (headers != null) {
                    this.headers.putAll(headers);
                }
                return this;
            }

            /**
             * okhttp rejects a POST without a body and a GET with one, so callers pass null for
             * GET and text for POST, as TdsApiClient does.
             */
            public Builder method(String method, String body) {
                this.method = method;
                this.body = body;
                return this;
            }

            public Request build() {
                return new Request(this);
            }
        }
    }

    public static class Response {
        private final int code;
        private final String message;
        private final String body;

        /**
         * Package-private, so only send in this package creates responses.
         */
        Response(int code, String message, String body) {
            this.code = code;
            this.message = message;
            this.body = body;
        }

        public int code() {
            return code;
        }

        /**
         * The HTTP reason phrase, e.g. "Not Found".
         */
        public String message() {
            return message;
        }

        public String body() {
            return body;
        }
    }

    public static class Client {
        private final OkHttpClient okHttpClient;
        private final List<Interceptor> interceptors;

        private Client(OkHttpClient okHttpClient, List<Interceptor> interceptors) {
            this.okHttpClient = okHttpClient;
            this.interceptors = interceptors;
        }

        /**
         * Runs synchronously on the calling thread; TdsApiClient calls it from inside its
         * Observable's subscription.
         */
        Response execute(Request request) throws IOException {
            return new RealChain(0, request).proceed(request);
        }

        private Response send(Request request) throws IOException {
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.url());
            // header() replaces any earlier value of the same name, and the map already holds only
            // one value per name.
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            builder.method(request.method(), request.body == null ? null : RequestBody.create(JSON, request.body));
            // Blocks until the reply arrives; a network failure surfaces as IOException.
            okhttp3.Response response = okHttpClient.newCall(builder.build()).execute();
            try {
                // The whole body is read into memory as text; close in finally releases the
                // connection even when reading fails.
                return new Response(response.code(), response.message(), response.body().string());
            } finally {
                response.close();
            }
        }

        /**
         * index is the next interceptor to run; each step builds a new chain, so a chain object is
         * never advanced in place.
         */
        private class RealChain implements Interceptor.Chain {
            private final int index;
            private final Request request;

            RealChain(int index, Request request) {
                this.index = index;
                this.request = request;
            }

            @Override
            public Request request() {
                return request;
            }

            @Override
            public Response proceed(Request request) throws IOException {
                // Example with two interceptors: chain 0 calls interceptor 0 with chain 1, chain 1
                // calls interceptor 1 with chain 2, and chain 2, past the end, calls send. An
                // interceptor that never calls proceed ends the chain with its own response.
                if (index < interceptors.size()) {
                    return interceptors.get(index).intercept(new RealChain(index + 1, request));
                }
                // Sends the request passed in, which may differ from the one this chain was
                // created with.
                return send(request);
            }
        }

        public static class Builder {
            private boolean trustAllCerts;
            private final List<Interceptor> interceptors = new ArrayList<>();

            /**
             * true accepts any certificate and any host name.
             */
            public Builder trustAllCerts(boolean trustAllCerts) {
                this.trustAllCerts = trustAllCerts;
                return this;
            }

            public Builder addInterceptor(Interceptor interceptor) {
                interceptors.add(interceptor);
                return this;
            }

            public Client build() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                if (trustAllCerts) {
                    X509TrustManager trustManager = new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    };
                    try {
                        SSLContext sslContext = SSLContext.getInstance("TLS");
                        sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
                        builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
                    } catch (Exception e) {
                        // Turns the checked TLS setup exceptions into an unchecked one, so build()
                        // declares none.
                        throw new IllegalStateException(e);
                    }
                    builder.hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return true;
                        }
                    });
                }
                // The interceptor list is copied, so interceptors added to the Builder later do
                // not reach this client.
                return new Client(builder.build(), new ArrayList<>(interceptors));
            }
        }
    }
}
