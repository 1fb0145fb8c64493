/*
 * Per-region SKU price held as three strings and mapped to and from JSON under matching snake_case
 * keys, so a toJson() result round-trips through the JSON constructor. SkuDetails builds one from
 * its goods_price object.
 */
package com.tapsdk.payment.entities;

import com.tds.common.annotation.Keep;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class GoodsPrice implements Serializable {
    //  地区ID
    public String regionId;
    //   商品价格
    public String goodsPriceAmount;
    //   货币类型
    public String goodsPriceCurrency;

    public GoodsPrice() {
    }

    public GoodsPrice(JSONObject json) {
        // A null object leaves all fields null; a present object with a missing key yields an
        // empty string for that field instead.
        if (json == null) {
            return;
        }
        regionId = json.optString("region_id");
        // The amount stays a string, so no numeric parsing or rounding happens here.
        goodsPriceAmount = json.optString("goods_price_amount");
        goodsPriceCurrency = json.optString("goods_price_currency");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("region_id", regionId);
        json.put("goods_price_amount", goodsPriceAmount);
        json.put("goods_price_currency", goodsPriceCurrency);
        return json;
    }

    @Override
    public String toString() {
        return "GoodsPrice{" +
                "regionId='" + regionId + '\'' +
                ", goodsPriceAmount='" + goodsPriceAmount + '\'' +
                ", goodsPriceCurrency='" + goodsPriceCurrency + '\'' +
                '}';
    }
}
