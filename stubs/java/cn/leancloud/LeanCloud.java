// Stand-in for the LeanCloud storage client: keeps the app settings and sends the HTTP requests.
package cn.leancloud;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.Map;

import cn.leancloud.gson.GsonWrapper;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LeanCloud {
    private static final MediaType JSON_TYPE = MediaType.parse("application/json");
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private static volatile String appId;
    private static volatile String appKey;
    private static volatile String serverUrl;

    public static void initialize(String appId, String appKey, String serverUrl) {
        LeanCloud.appId = appId;
        LeanCloud.appKey = appKey;
        LeanCloud.serverUrl = serverUrl != null && serverUrl.endsWith("/")
                ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
    }

    /** Sends METHOD serverUrl/1.1+path and returns the reply body; a non-2xx reply throws LCException. */
    static String request(String method, String path, String jsonBody) throws IOException, LCException {
        Request.Builder builder = new Request.Builder()
                .url(serverUrl + "/1.1" + path)
                .header("X-LC-Id", appId)
                .header("X-LC-Key", appKey)
                .header("Content-Type", "application/json");
        LCUser current = LCUser.getCurrentUser();
        if (current != null && current.getSessionToken() != null) {
            builder.header("X-LC-Session", current.getSessionToken());
        }
        RequestBody body = jsonBody == null ? null : RequestBody.create(JSON_TYPE, jsonBody);
        builder.method(method, body);
        try (Response response = CLIENT.newCall(builder.build()).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                Map<String, Object> error = null;
                try {
                    error = parseObject(text);
                } catch (RuntimeException ignored) {
                }
                if (error != null && error.get("code") instanceof Number && error.get("error") != null) {
                    throw new LCException(((Number) error.get("code")).intValue(), error.get("error").toString());
                }
                throw new LCException(response.code(), text);
            }
            return text;
        }
    }

    static Map<String, Object> parseObject(String json) {
        return GsonWrapper.getGsonInstance().fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
    }
}
