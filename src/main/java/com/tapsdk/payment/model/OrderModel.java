/*
 * Builds the two inputs of a payment: a pay-page URL made from client credentials plus the billing
 * parameters' own query values, and an asynchronous order-creation request. createOrder posts a
 * JSON body through the "TapPayment" API client and maps the response envelope down to its data
 * field. Callers therefore receive a CreateOrderResult without the ResponseBean wrapper.
 */
package com.tapsdk.payment.model;

import com.tapsdk.payment.entities.BillingFlowParams;
import com.tapsdk.payment.entities.CreateOrderResult;
import com.tds.common.entities.TapConfig;
import com.tds.common.net.ResponseBean;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.net.json.TypeRef;
import com.tds.common.net.util.HttpUtil;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.functions.Func1;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OrderModel {
    /**
     * These are the keys for the credential query parameters, which createPayUrl puts into the map
     * before the billing parameters.
     */
    private static final String QUERY_PARAM_CLIENT_ID = "client_id";
    private static final String QUERY_PARAM_CLIENT_TOKEN = "client_token";
    private static final String QUERY_PARAM_SESSION_TOKEN = "session_token";

    /**
     * 根据参数，生成支付链接
     */
    public String createPayUrl(String payEntranceUrl, String clientId, String clientToken
            , BillingFlowParams params, String sessionToken) {
        Map<String, String> queries = new HashMap<>();
        queries.put(QUERY_PARAM_CLIENT_ID, clientId);
        queries.put(QUERY_PARAM_CLIENT_TOKEN, clientToken);
        queries.put(QUERY_PARAM_SESSION_TOKEN, sessionToken);

        // The billing parameters are merged after the credentials, so a key from
        // generateQueryParams that matches client_id, client_token or session_token replaces the
        // credential value.
        final Map<String, String> extraParams = params.generateQueryParams();
        queries.putAll(extraParams);

        return HttpUtil.buildUrl(payEntranceUrl, queries);
    }

    /**
     * 创建订单
     */
    public Observable<CreateOrderResult> createOrder(TapConfig tapConfig, BillingFlowParams params) {
        TdsApiClient apiClient = Skynet.getInstance().getTdsApiClient("TapPayment");

        JSONObject postParam = new JSONObject();
        try {
            postParam.put("client_id", tapConfig.clientId);
            postParam.put("goods_open_id", params.skuId);
            postParam.put("role_id", params.roleId);
            postParam.put("server_id", params.serverId);
            postParam.put("extra", params.extra);
            postParam.put("region_id", params.regionId);
            postParam.put("language_id", params.languageId);
            postParam.put("channel", 2);
            postParam.put("is_tester", true);
        } catch (Exception e) {

        }

        // The anonymous TypeRef keeps the full generic type ResponseBean<CreateOrderResult> so the
        // client can parse the response into it; map then passes on only the bean's data field.
        return apiClient.postAsync(new TypeRef<ResponseBean<CreateOrderResult>>() {
        }, "/payment/v1/orders/create", postParam)
                .map(new Func1<ResponseBean<CreateOrderResult>, CreateOrderResult>() {
                    @Override
                    public CreateOrderResult call(ResponseBean<CreateOrderResult> createOrderResultResponseBean) {
                        return createOrderResultResponseBean.data;
                    }
                });
    }


}
