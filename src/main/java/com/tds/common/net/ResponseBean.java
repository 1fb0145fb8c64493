package com.tds.common.net;

import com.tds.common.annotation.Keep;
import com.tds.common.net.json.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {"success", "now", "data"} envelope; data is parsed into T.
 */
@Keep
public class ResponseBean<T> {
    public final boolean success;
    public final long now;
    public final T data;

    /**
     * data is null when the reply has no "data" object.
     */
    ResponseBean(JSONObject json, Class<T> dataClass) throws JSONException {
        success = json.optBoolean("success");
        now = json.optLong("now");
        JSONObject dataJson = json.optJSONObject("data");
        data = dataJson != null ? JsonUtil.parse(dataJson, dataClass) : null;
    }
}
