/*
 * Builds the billboard REST calls: querying unread announcements, fetching their details, marking
 * and unmarking marquee reads, and loading the marquee style. Each method gets the shared
 * TdsApiClient registered as TapBillboardSDK, puts client_id in the query string, and adds the
 * x-lc-id header plus an x-lc-sign header derived from the caller's signUrl. The methods keep no
 * state. Each returns an Observable from the client, typed through TypeRef when the reply should
 * become a ListResponseBean and left as the raw response string otherwise, except that the style
 * query is mapped into a MarqueeConfig.
 */
package com.tapsdk.billboard.model;

import com.tapsdk.billboard.entities.ListResponseBean;
import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tapsdk.billboard.entities.UnreadDetail;
import com.tapsdk.billboard.entities.UnreadItem;
import com.tds.common.entities.Pair;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.net.json.TypeRef;
import com.tds.common.net.util.HttpUtil;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.functions.Func1;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillboardDataModel {

    public Observable<ListResponseBean<UnreadItem>> queryUnreadItemAsync(String clientId, String uuid,
                                                                         Set<Pair<String, String>> dimensionList,
                                                                         String template, String signUrl) {
        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient("TapBillboardSDK");
        JSONObject postParams = new JSONObject();
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("client_id", clientId);
        // Any exception while filling the body, including one from a null dimensionList, is
        // swallowed, so the request goes out with only the fields added before it.
        try {
            postParams.put("client_id", clientId);
            postParams.put("uuid", uuid);
            // Each pair becomes its own single-key object, so ("level","10") and ("region","eu")
            // give [{"level":"10"},{"region":"eu"}] rather than one merged object.
            JSONArray dimensionArray = new JSONArray();
            for (Pair<String, String> pair : dimensionList) {
                JSONObject dimension = new JSONObject();
                dimension.put(pair.first, pair.second);
                dimensionArray.put(dimension);
            }
            postParams.put("dimension_list", dimensionArray);
            postParams.put("template", template);
        } catch (Exception e) {
        }
        Map<String, String> headerParam = new HashMap<>();
        headerParam.put("x-lc-id", clientId);
        headerParam.put("x-lc-sign", HttpUtil.getLcSign(signUrl));
        // The anonymous TypeRef subclass carries the generic type so the reply can be parsed into
        // a ListResponseBean of UnreadItem.
        return tdsApiClient.postAsync(new TypeRef<ListResponseBean<UnreadItem>>() {
                }, "/billboard/rest-api/v1/announcement/unread",
                queryParams, headerParam, postParams);
    }


    public Observable<ListResponseBean<UnreadDetail>> queryUnreadDetailsAsync(String clientId, String uuid,
                                                                              List<Integer> idList,
                                                                              String signUrl, String lang) {
        // An empty or null id list fails the Observable at once, without a network call.
        if (null == idList || idList.size() == 0) {
            return Observable.error(new RuntimeException("invalid params ids"));
        }

        StringBuilder ids = new StringBuilder();
        for (Integer item : idList) {
            ids.append(item).append(",");
        }
        // Drops the trailing comma, so [3, 7, 9] is sent as ids=3,7,9; the guard above ensures the
        // builder is never empty here.
        ids.setLength(ids.length() - 1);
        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient("TapBillboardSDK");
        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("uuid", uuid);
        params.put("ids", ids.toString());
        params.put("lang", lang);
        Map<String, String> headerParam = new HashMap<>();
        headerParam.put("x-lc-id", clientId);
        headerParam.put("x-lc-sign", HttpUtil.getLcSign(signUrl));
        // Unlike the POST calls, every parameter, including uuid and lang, travels in the query
        // string.
        return tdsApiClient.getAsync(new TypeRef<ListResponseBean<UnreadDetail>>() {
        }, "/billboard/rest-api/v1/announcement/detail/multi", params, headerParam);
    }

    public Observable<String> submitMarqueeReadingRecord(String clientId, String uuid,
                                                         List<Integer> idList,
                                                         String signUrl) {
        if (null == idList || idList.size() == 0) {
            return Observable.error(new RuntimeException("invalid params ids"));
        }
        // Ids go in the JSON body as a numeric array, not as a comma-joined string as in the
        // detail query.
        JSONArray idArr = new JSONArray();
        for (Integer item : idList) {
            idArr.put(item);
        }
        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient("TapBillboardSDK");
        JSONObject postParams = new JSONObject();
        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        try {
            postParams.put("uuid", uuid);
            postParams.put("client_id", clientId);
            postParams.put("ids", idArr);
            // The template is fixed to marquee here, while the unread query takes it from the
            // caller.
            postParams.put("template", "marquee");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> headerParam = new HashMap<>();
        headerParam.put("x-lc-id", clientId);
        headerParam.put("x-lc-sign", HttpUtil.getLcSign(signUrl));
        return tdsApiClient.postAsync("/billboard/rest-api/v1/announcement/mark",
                params, headerParam, postParams);
    }


    /**
     * Sends the same signed POST as the mark call but with no ids or template, to the unmark
     * endpoint, and returns the raw response string.
     */
    public Observable<String> submitMarqueeUnReading(String clientId, String uuid,
                                                     String signUrl) {
        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient("TapBillboardSDK");
        JSONObject postParams = new JSONObject();
        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        try {
            postParams.put("uuid", uuid);
            postParams.put("client_id", clientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> headerParam = new HashMap<>();
        headerParam.put("x-lc-id", clientId);
        headerParam.put("x-lc-sign", HttpUtil.getLcSign(signUrl));
        return tdsApiClient.postAsync("/billboard/rest-api/v1/announcement/unmark",
                params, headerParam, postParams);
    }

    public Observable<MarqueeConfig> getMarqueePatternDetail(String clientId, String uuid, String signUrl) {
        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient("TapBillboardSDK");
        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("uuid", uuid);
        params.put("template", "marquee");
        Map<String, String> headerParam = new HashMap<>();
        headerParam.put("x-lc-id", clientId);
        headerParam.put("x-lc-sign", HttpUtil.getLcSign(signUrl));
        // The raw reply is mapped here. If success is true, the result is a MarqueeConfig built
        // from the data value read as text. If success is false, a key is missing or the JSON is
        // malformed, the Observable emits null instead of an error, so subscribers must check for
        // null.
        return tdsApiClient.getAsync("/billboard/rest-api/v1/pattern/detail", params, headerParam)
                .map(new Func1<String, MarqueeConfig>() {
                    @Override
                    public MarqueeConfig call(String resultStr) {
                        try {
                            JSONObject jsonObject = new JSONObject(resultStr);
                            boolean success = jsonObject.getBoolean("success");
                            if (success) {
                                String dataJsonStr = jsonObject.getString("data");
                                return new MarqueeConfig(dataJsonStr);
                            }
                            return null;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                });
    }
}
