/*
 * Per-language SKU text held as strings and mapped to and from JSON under the same three
 * snake_case keys, so the toJson() output can be fed back into the JSON constructor. SkuDetails
 * builds one from its goods_config object.
 */
package com.tapsdk.payment.entities;

import com.tds.common.annotation.Keep;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class GoodsConfig implements Serializable {
    //  语言ID
    public String languageId;
    //   商品名称
    public String goodsName;
    //   商品描述
    public String goodsDescription;

    public GoodsConfig() {
    }

    public GoodsConfig(JSONObject json) {
        // A null object leaves all three fields null, whereas a missing key gives an empty string
        // through optString.
        if (json == null) {
            return;
        }
        languageId = json.optString("language_id");
        goodsName = json.optString("goods_name");
        goodsDescription = json.optString("goods_description");
    }

    /**
     * A null field leaves its key out, since JSONObject.put with a null value removes the mapping.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("language_id", languageId);
        json.put("goods_name", goodsName);
        json.put("goods_description", goodsDescription);
        return json;
    }

    @Override
    public String toString() {
        return "GoodsConfig{" +
                "languageId='" + languageId + '\'' +
                ", goodsName='" + goodsName + '\'' +
                ", goodsDescription='" + goodsDescription + '\'' +
                '}';
    }
}
