/*
 * Describes one SKU by joining an id and a numeric type with its nested GoodsConfig text and
 * GoodsPrice values. The JSON constructor always creates both nested objects, handing them null
 * when their key is absent, and toJson() rebuilds the same shape, writing a nested object only
 * when it is non-null.
 */
package com.tapsdk.payment.entities;

import com.tds.common.annotation.Keep;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class SkuDetails implements Serializable {
    //  商品ID
    public String goodsOpenId;
    //   商品类型
    public int goodsType;
    //   商品配置, 详见GoodsConfig
    public GoodsConfig goodsConfig;
    //   商品价格, 详见GoodsPrice
    public GoodsPrice goodsPrice;

    /**
     * Throws NullPointerException when goodsConfig is null, as it is after the no-argument
     * constructor.
     */
    public String getProductDesc() {
        return goodsConfig.goodsDescription;
    }

    public SkuDetails() {
    }

    /**
     * The json argument must be non-null; goodsType falls back to 0 when goods_type is missing or
     * cannot be read as a number.
     */
    public SkuDetails(JSONObject json) {
        goodsOpenId = json.optString("goods_open_id");
        goodsType = json.optInt("goods_type");
        goodsConfig = new GoodsConfig(json.optJSONObject("goods_config"));
        goodsPrice = new GoodsPrice(json.optJSONObject("goods_price"));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("goods_open_id", goodsOpenId);
        json.put("goods_type", goodsType);
        if (goodsConfig != null) {
            json.put("goods_config", goodsConfig.toJson());
        }
        if (goodsPrice != null) {
            json.put("goods_price", goodsPrice.toJson());
        }
        return json;
    }

    @Override
    public String toString() {
        return "SkuDetails{" +
                "goodsOpenId='" + goodsOpenId + '\'' +
                ", goodsType=" + goodsType +
                ", goodsConfig=" + goodsConfig +
                ", goodsPrice=" + goodsPrice +
                '}';
    }
}
