package com.tds.common.net.util;

import android.text.TextUtils;
import android.util.Pair;

import com.tds.common.net.exception.ServerException;
import com.tds.common.utils.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {

    /**
     * Lowercase MD5 hex of the current millis followed by token, then "," and the millis.
     */
    public static String getLcSign(String token) {
        long millis = System.currentTimeMillis();
        return CommonUtils.getMD5((millis + token).getBytes(StandardCharsets.UTF_8)) + "," + millis;
    }

    /**
     * Appends the URL-encoded params after '?', or after '&' when url already has a query; a null
     * value goes as empty (e.g. an app without versionName). A null or empty map returns url unchanged.
     */
    public static String buildUrl(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        builder.append(url.contains("?") ? '&' : '?');
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!first) {
                builder.append('&');
            }
            first = false;
            builder.append(encode(entry.getKey())).append('=').append(encode(entry.getValue() == null ? "" : entry.getValue()));
        }
        return builder.toString();
    }

    /**
     * The "code" and "msg" (or "error") of a JSON error body. code is -1 when the body has no int
     * code, and the message falls back to the exception's message; a body that is not JSON gives
     * both fallbacks.
     */
    public static Pair<Integer, String> parseServerException(ServerException e) {
        int code = -1;
        String message = e.message;
        if (!TextUtils.isEmpty(e.responseBody)) {
            try {
                JSONObject json = new JSONObject(e.responseBody);
                code = json.optInt("code", -1);
                if (json.has("msg")) {
                    message = json.optString("msg");
                } else if (json.has("error")) {
                    message = json.optString("error");
                }
            } catch (JSONException ignored) {
            }
        }
        return new Pair<>(code, message);
    }

    public static String extractUrlHost(String url) {
        try {
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            return "";
        }
    }

    /**
     * The path and, if there is one, "?" and the query.
     */
    public static String extractUrlFile(String url) {
        try {
            return new URL(url).getFile();
        } catch (MalformedURLException e) {
            return "";
        }
    }

    /**
     * Everything after the first '#', or "" when there is none.
     */
    public static String extractUrlHash(String url) {
        int index = url == null ? -1 : url.indexOf('#');
        return index < 0 ? "" : url.substring(index + 1);
    }

    /**
     * URL-encodes value as UTF-8.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
