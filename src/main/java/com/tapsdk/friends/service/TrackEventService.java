/*
 * Sends an analytics event to the ServerApi.TRACK_EVENT endpoint as a JSON body shaped {"event":
 * name, "kv": {...}}. The kv object holds the current user's objectId under "userId" plus the
 * caller's params. Both outcomes of the JsonWithHeadRequest are only logged, and the single
 * instance lives in the Single enum.
 */
package com.tapsdk.friends.service;

import android.text.TextUtils;

import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.friends.constants.ServerApi;
import com.tapsdk.friends.net.JsonWithHeadRequest;
import com.tapsdk.friends.utils.LogUtil;

import org.json.JSONObject;

import java.util.Map;

/**
 * 发送事件到服务器
 */
public class TrackEventService {
    enum Single {
        INSTANCE;

        TrackEventService service;

        Single() {
            service = new TrackEventService();
        }
    }

    public static TrackEventService getInstance() {
        return Single.INSTANCE.service;
    }

    public void trackEvent(final String event, Map<String, String> params) {
        // A null or empty event name sends nothing.
        if (TextUtils.isEmpty(event)) {
            return;
        }
        final JSONObject dataJson = new JSONObject();
        final JSONObject kvJson = new JSONObject();
        try {
            if (TDSUser.getCurrentUser() != null) {
                kvJson.put("userId", TDSUser.getCurrentUser().getObjectId());
            }
            // Params are written after userId, so a "userId" entry in params replaces the current
            // user's id in kv.
            if (params != null && params.keySet().size() > 0) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    kvJson.put(param.getKey(), param.getValue());
                }
            }
            dataJson.put("event", event);
            dataJson.put("kv", kvJson);
        } catch (Exception e) {
            LogUtil.logd("trackEvent params error : " + e.getMessage());
        }

        final JsonWithHeadRequest request = new JsonWithHeadRequest(ServerApi.TRACK_EVENT.url, dataJson, new JsonWithHeadRequest.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.logd("trackEvent params :" + kvJson + " success");
            }
        }, new JsonWithHeadRequest.ErrorListener() {
            @Override
            public void onErrorResponse(int errorCode, String msg) {
                LogUtil.logd("trackEvent params :" + kvJson + " fail reason = " + msg);
            }
        });
        request.execute();
    }
}
