/*
 * Looks up goods details from the billing service by goods id. querySkuDetailsAsync joins the ids
 * into one comma-separated query value and puts clientId, languageId and regionId into the request
 * path. It then unwraps the response twice, from ResponseBean to SkusWrapper to the wrapper's
 * list. querySkuDetailAsync reuses it for a single id and keeps the first result.
 */
package com.tapsdk.payment.model;

import com.tapsdk.payment.entities.SkuDetails;
import com.tapsdk.payment.entities.SkusWrapper;
import com.tds.common.net.ResponseBean;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.net.json.TypeRef;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.functions.Func1;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SkuModel {
    /**
     * 批量查询商品列表
     *
     * @param queryProductList goodsOpenIdList
     * @return List<SkuDetails>
     */
    public Observable<List<SkuDetails>> querySkuDetailsAsync(List<String> queryProductList, String clientId,
                                                             String languageId, String regionId) {
        TdsApiClient apiClient = Skynet.getInstance().getTdsApiClient("TapPayment");

        // The ids are joined with commas, with a separator only between entries: ["a","b","c"]
        // becomes "a,b,c", and an empty list gives an empty string.
        StringBuilder goodsOpenIdList = new StringBuilder();
        for (String goodsOpenId : queryProductList) {
            if (goodsOpenIdList.length() != 0) {
                goodsOpenIdList.append(",");
            }
            goodsOpenIdList.append(goodsOpenId);
        }

        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("goodsOpenIdList", goodsOpenIdList.toString());

        // The three values are concatenated as given, so clientId "c1", languageId "en" and
        // regionId "US" give "/billing/goods/api/v1/clients/c1/languages/en/regions/US".
        String path = "/billing/goods/api/v1/clients/" + clientId + "/languages/" + languageId
                + "/regions/" + regionId;

        return apiClient.getAsync(new TypeRef<ResponseBean<SkusWrapper>>() {
                                  }, path, queryMap)
                .map(new Func1<ResponseBean<SkusWrapper>, SkusWrapper>() {
                    @Override
                    public SkusWrapper call(ResponseBean<SkusWrapper> skusWrapperResponseBean) {
                        return skusWrapperResponseBean.data;
                    }
                }).map(new Func1<SkusWrapper, List<SkuDetails>>() {
                    @Override
                    public List<SkuDetails> call(SkusWrapper skusWrapper) {
                        return skusWrapper.list;
                    }
                });
    }

    /**
     * 查询商品详情
     *
     * @param sku 商品 id
     * @return SkuDetails
     */
    public Observable<SkuDetails> querySkuDetailAsync(String sku, String clientId, String languageId,
                                                      String regionId) {
        // This sends a one-element list, so the query value is just the id, and an empty result
        // list maps to null rather than to an error.
        return querySkuDetailsAsync(Collections.singletonList(sku), clientId, languageId, regionId)
                .map(new Func1<List<SkuDetails>, SkuDetails>() {
                    @Override
                    public SkuDetails call(List<SkuDetails> skuDetails) {
                        if (skuDetails.size() > 0) {
                            return skuDetails.get(0);
                        } else {
                            return null;
                        }

                    }
                });
    }
}
