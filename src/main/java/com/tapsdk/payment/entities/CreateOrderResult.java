/*
 * Wraps a create-order JSON response, keeping only its pay_return_content string as payUrl.
 */
package com.tapsdk.payment.entities;

import com.tds.common.annotation.Keep;

import org.json.JSONObject;

@Keep
public class CreateOrderResult {
    public String payUrl;

    public CreateOrderResult(JSONObject jsonObject) {
        payUrl = jsonObject.optString("pay_return_content");
    }
}
