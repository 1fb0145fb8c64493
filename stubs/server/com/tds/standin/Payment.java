// Stand-in server: the payment module (goods query, order creation), products and orders in memory.
package com.tds.standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class Payment {
    /** goods_open_id -> product {goods_type, goods_name, goods_description, amount, currency}. */
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    /** order id -> the create request's body. */
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();

    public synchronized void addProduct(String id, int type, String name, String description, String amount,
                                        String currency) {
        try {
            products.put(id, new JSONObject().put("goods_type", type).put("goods_name", name)
                    .put("goods_description", description).put("amount", amount).put("currency", currency));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The body of the order's create request; null if there is no such order. */
    public synchronized JSONObject order(String orderId) {
        return orders.get(orderId);
    }

    public synchronized MockResponse handle(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        List<String> parts = url.pathSegments();
        try {
            // /billing/goods/api/v1/clients/{cid}/languages/{lang}/regions/{region}
            if (request.getMethod().equals("GET") && parts.size() == 10 && parts.get(4).equals("clients")
                    && parts.get(6).equals("languages") && parts.get(8).equals("regions")) {
                return goods(url.queryParameter("goodsOpenIdList"), parts.get(7), parts.get(9));
            }
            if (request.getMethod().equals("POST") && url.encodedPath().equals("/payment/v1/orders/create")) {
                return createOrder(request.getHeader("Host"), new JSONObject(request.getBody().readUtf8()));
            }
        } catch (JSONException e) {
            return StandInServer.error(400, 400, "Invalid JSON: " + e.getMessage());
        }
        return StandInServer.error(404, 404, "not found");
    }

    /** One item per requested id, in request order; an unknown id fails the whole query. */
    private MockResponse goods(String idList, String languageId, String regionId) throws JSONException {
        JSONArray list = new JSONArray();
        for (String id : (idList == null ? "" : idList).split(",", -1)) {
            JSONObject product = products.get(id);
            if (product == null) {
                return StandInServer.error(404, 404, "goods not found: " + id);
            }
            list.put(new JSONObject().put("goods_open_id", id).put("goods_type", product.getInt("goods_type"))
                    .put("goods_config", new JSONObject().put("language_id", languageId)
                            .put("goods_name", product.getString("goods_name"))
                            .put("goods_description", product.getString("goods_description")))
                    .put("goods_price", new JSONObject().put("region_id", regionId)
                            .put("goods_price_amount", product.getString("amount"))
                            .put("goods_price_currency", product.getString("currency"))));
        }
        return ok(new JSONObject().put("list", list));
    }

    /** Records an order of a known product; its pay URL is the cashier on the host the request named. */
    private MockResponse createOrder(String host, JSONObject body) throws JSONException {
        if (!products.containsKey(body.optString("goods_open_id"))) {
            return StandInServer.error(400, 400, "goods not found: " + body.optString("goods_open_id"));
        }
        String orderId = String.valueOf(orders.size() + 1);
        orders.put(orderId, body);
        String payUrl = HttpUrl.get("http://" + host + "/payment/cashier").newBuilder()
                .addQueryParameter("order_id", orderId).build().toString();
        return ok(new JSONObject().put("pay_return_content", payUrl));
    }

    private static MockResponse ok(JSONObject data) throws JSONException {
        return StandInServer.json(200, new JSONObject().put("success", true)
                .put("now", System.currentTimeMillis() / 1000).put("data", data));
    }
}
