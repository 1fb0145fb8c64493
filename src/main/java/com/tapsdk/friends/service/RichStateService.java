/*
 * Reads friends' rich presence from the server and writes the current user's own. Reads send one
 * request for a list of user ids and parse the returned array into TDSFriendRichState objects; the
 * single-user read wraps that and takes the first entry. Writes merge key/value pairs into a
 * pending cache and send the whole cache at most once per Constants.NetLimit.REQUEST_LIMIT_TIME
 * seconds. Clearing a key is a write of an empty string. The cache and last-send time are fields
 * of the one shared instance, so every caller shares the throttle.
 */
package com.tapsdk.friends.service;

import android.text.TextUtils;

import com.tapsdk.friends.Callback;
import com.tapsdk.friends.ListCallback;
import com.tapsdk.friends.constants.Constants;
import com.tapsdk.friends.constants.ServerApi;
import com.tapsdk.friends.entities.NetResponse;
import com.tapsdk.friends.entities.TDSFriendRichState;
import com.tapsdk.friends.exceptions.TDSFriendError;
import com.tapsdk.friends.net.JsonWithHeadRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RichStateService {
    /**
     * Wall-clock millis of the last write sent. Starting at 0 means the first write is not
     * throttled.
     */
    private long lastRequestTime = 0L;
    /**
     * Pairs waiting to be sent. A later value for the same key replaces the earlier one, and the
     * whole map is emptied when a write is sent.
     */
    private final Map<String, String> richPresenceCache = new HashMap<>();

    private RichStateService() {
    }

    public static RichStateService getInstance() {
        return Single.INSTANCE.service;
    }

    /**
     * 获取指定用户富状态信息
     *
     * @param objectId 用户id
     * @param callback 回调
     */
    public void getFriendRichPresence(String objectId, final Callback<TDSFriendRichState> callback) {
        List<String> list = new ArrayList<>();
        list.add(objectId);
        queryFriendsRichPresence(list, new ListCallback<TDSFriendRichState>() {
            @Override
            public void onSuccess(List<TDSFriendRichState> data) {
                if (callback != null) {
                    // Assumes the parsed list has an entry for the single requested id and takes
                    // the first one.
                    callback.onSuccess(data.get(0));
                }
            }

            @Override
            public void onFail(TDSFriendError error) {
                if (callback != null) {
                    callback.onFail(error);
                }
            }
        });
    }

    /**
     * 查询好友的富状态信息
     *
     * @param objectIds 用户id集合
     * @param callback  回调
     */
    public void queryFriendsRichPresence(List<String> objectIds, final ListCallback<TDSFriendRichState> callback) {
        // A null or empty id list fails without sending a request.
        if (objectIds == null || objectIds.size() == 0) {
            if (callback != null) {
                callback.onFail(TDSFriendError.createError("queryFriendsRichPresence invalid params"));
            }
            return;
        }
        StringBuilder builder = new StringBuilder(ServerApi.QUERY_RICH.url);
        // Ids are joined with commas inside braces after the base URL. For example, ["a","b"]
        // produces QUERY_RICH.url + "{a,b}".
        builder.append("{");
        int size = objectIds.size();
        for (int i = 0; i < size; i++) {
            builder.append(objectIds.get(i));
            if (i != (size - 1)) {
                builder.append(",");
            }
        }
        builder.append("}");
        String url = builder.toString();
        JsonWithHeadRequest request = new JsonWithHeadRequest(url, new JsonWithHeadRequest.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (callback != null) {
                    // The reply is parsed only when someone is listening; with a null callback it
                    // is discarded.
                    JSONArray array = NetResponse.parseArrayResult(response);
                    callback.onSuccess(TDSFriendRichState.parseRichState(array));
                }
            }
        }, new JsonWithHeadRequest.ErrorListener() {
            @Override
            public void onErrorResponse(int code, String message) {
                if (callback != null) {
                    callback.onFail(TDSFriendError.createError(code, message));
                }
            }
        });
        request.execute();
    }

    /**
     * 设置当前用户富状态信息
     *
     * @param key      富状态信息key
     * @param value    value
     * @param callback 回调
     */
    public void setRichPresence(String key, String value, final Callback<Void> callback) {
        // Only the key is validated. An empty value is allowed, and clearRichPresence relies on
        // that to clear a key.
        if (TextUtils.isEmpty(key)) {
            if (callback != null) {
                callback.onFail(TDSFriendError.invalidParam(key));
            }
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        setRichPresence(map, callback);
    }

    /**
     * 设置当前用户富状态信息
     *
     * @param pairs    富状态信息  传入map {key1:value1,key2:value2...}
     * @param callback 回调
     */
    public void setRichPresence(Map<String, String> pairs, final Callback<Void> callback) {
        if (pairs == null || pairs.keySet().size() == 0) {
            if (callback != null) {
                callback.onFail(TDSFriendError.invalidParam(pairs));
            }
            return;
        }
        // Pairs are merged before the throttle check, so a rate-limited call's data is kept.
        // Nothing sends it automatically: it goes out only with the next call that passes the
        // check.
        richPresenceCache.putAll(pairs);
        long now = System.currentTimeMillis();
        long interval = now - lastRequestTime;
        // With a limit of L seconds, a call made L*1000 - 1 ms after the last send fails with
        // rateError. A call made L*1000 ms after passes and sends everything cached so far.
        if (interval < Constants.NetLimit.REQUEST_LIMIT_TIME * 1000) {
            //每30s 只能设置一次，未发送的数据留在缓存中
            if (callback != null) {
                callback.onFail(TDSFriendError.rateError("set richPresence rate limited"));
            }
            return;
        }
        // The timestamp is updated before the request is sent. A failed request therefore still
        // starts a new throttle window.
        lastRequestTime = now;
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            if (richPresenceCache.keySet().size() > 0) {
                Iterator<String> iterator = richPresenceCache.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Empty keys, which the map overload accepts, are left out of the body.
                    if (!TextUtils.isEmpty(key)) {
                        Object value = richPresenceCache.get(key);
                        JSONObject pairJson = new JSONObject();
                        pairJson.put("key", key);
                        pairJson.put("value", value);
                        array.put(pairJson);
                    }
                }
            }
            // The cache is emptied before the request runs. If the request fails, these pairs are
            // not put back.
            richPresenceCache.clear();
            // Body shape: {"config":[{"key":"k","value":"v"}, ...]}.
            jsonObject.put("config", array);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        JsonWithHeadRequest request = new JsonWithHeadRequest(ServerApi.SET_RICH.url, jsonObject, new JsonWithHeadRequest.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        }, new JsonWithHeadRequest.ErrorListener() {
            @Override
            public void onErrorResponse(int code, String message) {
                if (callback != null) {
                    callback.onFail(TDSFriendError.createError(code, message));
                }
            }
        });
        request.execute();
    }

    /**
     * 清除当前用户富状态信息
     *
     * @param key      富状态信息key
     * @param callback 回调
     */
    public void clearRichPresence(String key, final Callback<Void> callback) {
        // Clearing is an ordinary write of "". It is throttled like any other write and cached if
        // rejected.
        setRichPresence(key, "", callback);
    }

    /**
     * 清除当前用户富状态信息
     *
     * @param keys     富状态信息集合
     * @param callback 回调
     */
    public void clearRichPresences(List<String> keys, final Callback<Void> callback) {
        // A null or empty list reports success without a request. If every key is empty, the map
        // below ends up empty, and the map overload then fails with invalidParam.
        if (keys == null || keys.size() == 0) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        Map<String, String> docs = new HashMap<>();
        for (String item : keys) {
            if (!TextUtils.isEmpty(item)) {
                docs.put(item, "");
            }
        }
        setRichPresence(docs, callback);
    }

    /**
     * Holder enum: one RichStateService is created on first use. Its cache and timestamp are
     * shared by every caller.
     */
    enum Single {
        INSTANCE;
        RichStateService service = new RichStateService();
    }
}
