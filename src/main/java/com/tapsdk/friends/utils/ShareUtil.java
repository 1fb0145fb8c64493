/*
 * Builds friend-invitation share links and reads incoming ones. generateShareEncodeMessage packs
 * the role name, the preferred language and a nested Base64 "ext" payload (func, identity, role
 * name) into JSON, Base64-encodes the whole object URL-safe and passes it to HttpUtil.buildUrl as
 * the single parameter "p". parseShareLink looks for an "ext" query parameter on the link itself,
 * decodes it into identity and role name, and collects every other query parameter unchanged.
 * appendQueryData adds extra parameters to an existing URL.
 */
package com.tapsdk.friends.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.tapsdk.friends.entities.TDSFriendLinkInfo;
import com.tds.common.localize.LocalizeManager;
import com.tds.common.net.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ShareUtil {
    /**
     * Used both as the field name inside the outer JSON and as the query parameter that
     * parseShareLink decodes.
     */
    private static final String URL_EXT_KEY = "ext";

    public static String generateShareEncodeMessage(String url, String name, String tdsId, String type) {
        JSONObject jsonObject = new JSONObject();
        JSONObject ext = new JSONObject();
        try {
            // A null name or tdsId leaves that key out, because JSONObject.put with a null value
            // removes the mapping.
            jsonObject.put("role_name", name);
            jsonObject.put("lang", LocalizeManager.getPreferredLanguageString());
            ext.put("func", type);
            ext.put("identity", tdsId);
            ext.put("role_name", name);
            // ext is encoded on its own, so the outer JSON holds it as a plain string; URL_SAFE
            // uses - and _ instead of + and /, and NO_WRAP leaves out line breaks, so the value
            // can sit in a query string.
            jsonObject.put(URL_EXT_KEY, Base64.encodeToString(ext.toString().getBytes(),
                    Base64.URL_SAFE | Base64.NO_WRAP));
        } catch (Exception e) {
            // If a put throws, the error is only printed and whatever was filled in so far is
            // still encoded below.
            e.printStackTrace();
        }
        // The outer object is encoded the same way, which turns the payload into one token with no
        // characters that need escaping.
        String encodeString = Base64.encodeToString(jsonObject.toString().getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP);
        Map<String, String> map = new HashMap<>();
        map.put("p", encodeString);
        // HttpUtil.buildUrl receives the base url and the one-entry map {p: encoded payload}.
        return HttpUtil.buildUrl(url, map);
    }

    public static String appendQueryData(String url, Map<String, Object> queries) {
        // An empty url, a null map or an empty map returns the url unchanged.
        if (TextUtils.isEmpty(url) || queries == null || queries.keySet().size() == 0) {
            return url;
        }
        Uri uri = Uri.parse(url);
        if (uri == null) return url;
        // buildUpon keeps the existing query, so new parameters are added after it; for example
        // {from: 2} adds from=2 at the end.
        Uri.Builder uriBuilder = uri.buildUpon();
        for (String key : queries.keySet()) {
            // Empty keys are skipped; a non-null value is sent as its toString() text.
            if (TextUtils.isEmpty(key)) continue;
            Object value = queries.get(key);
            uriBuilder.appendQueryParameter(key, value == null ? null : value.toString());
        }
        return uriBuilder.build().toString();
    }


    public static TDSFriendLinkInfo parseShareLink(String shareLink) {
        // An empty link yields null rather than an empty link info.
        if (TextUtils.isEmpty(shareLink)) return null;
        Uri uri = Uri.parse(shareLink);
        if (uri != null) {
            Map<String, String> params = new HashMap<>();
            Map<String, String> shareQuery = new HashMap<>();
            Set<String> queryNames = uri.getQueryParameterNames();
            // The names form a set, so each parameter is handled once; for a repeated name only
            // the first value is kept, since getQueryParameter returns the first.
            for (String queryName : queryNames) {
                if (queryName.equals(URL_EXT_KEY)) {
                    try {
                        String ext = uri.getQueryParameter(URL_EXT_KEY);
                        String s = new String(Base64.decode(ext, Base64.URL_SAFE | Base64.NO_WRAP));
                        JSONObject shareJson = new JSONObject(s);
                        // A payload with no func is treated as an invitation; any other func value
                        // is logged and adds nothing.
                        String func = shareJson.optString("func", "invitation");
                        if (func.equals("invitation")) {
                            //好友邀请
                            String tdsId = shareJson.optString("identity");
                            // opt plus toString lets a non-string role_name, such as a number,
                            // still come through as text; a missing role_name gives null.
                            Object roleNameObj = shareJson.opt("role_name");
                            String roleName = roleNameObj == null ? null : roleNameObj.toString();
                            params.put("identity", tdsId);
                            params.put("role_name", roleName);
                            LogUtil.logd(" tdsId = " + tdsId);
                        } else {
                            LogUtil.loge("func not supported");
                        }
                    } catch (Exception e) {
                        // A bad Base64 or JSON payload is logged and leaves params empty; the loop
                        // goes on with the other parameters.
                        LogUtil.loge("" + e.getMessage());
                    }
                    // Keeps ext out of shareQuery, so each parameter lands in exactly one of the
                    // two maps.
                    continue;
                }
                String value = uri.getQueryParameter(queryName);
                shareQuery.put(queryName, value);
            }
            // Returned even when no ext parameter was present, with params left empty.
            return new TDSFriendLinkInfo(params, shareQuery);
        }
        return null;
    }
}
