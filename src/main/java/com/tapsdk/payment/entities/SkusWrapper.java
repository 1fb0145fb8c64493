package com.tapsdk.payment.entities;

import com.tds.common.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public class SkusWrapper {
    public List<SkuDetails> list = new ArrayList<>();

    /**
     * One SkuDetails per object of "list"; the list is empty, never null, when that key is absent.
     */
    public SkusWrapper(JSONObject jsonObject) {
        JSONArray items = jsonObject.optJSONArray("list");
        for (int i = 0; items != null && i < items.length(); i++) {
            list.add(new SkuDetails(items.optJSONObject(i)));
        }
    }
}
