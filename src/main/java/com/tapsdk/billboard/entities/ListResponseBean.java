/*
 * Wraps a list-style JSON reply: reads the success flag and server time, then parses each element
 * of data.list into the requested type through JsonUtil. All fields are final, so a bean is fixed
 * once built.
 */
package com.tapsdk.billboard.entities;

import com.tds.common.net.json.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ListResponseBean<T> {
    public final boolean success;
    public final long now;
    public final ArrayList<T> dataList;

    ListResponseBean(JSONObject jsonObject, Class<T> tClass) throws JSONException {
        success = jsonObject.optBoolean("success", false);
        // Unlike success, a missing now throws JSONException out of the constructor.
        now = jsonObject.getLong("now");
        if (jsonObject.has("data")) {
            JSONObject dataObj = jsonObject.getJSONObject("data");
            JSONArray jsonArray = dataObj.getJSONArray("list");
            dataList = new ArrayList<T>();
            for (int i = 0; i < jsonArray.length(); i++) {
                dataList.add(JsonUtil.parse(jsonArray.getJSONObject(i), tClass));
            }
        } else {
            // Null, not empty, marks a reply without data; an empty list means data.list was
            // present but had no entries.
            dataList = null;
        }
    }
}
