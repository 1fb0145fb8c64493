package com.tapsdk.friends.entities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The friends server's list replies hold their items under "list".
 */
public class NetResponse {
    public static JSONArray parseArrayResult(JSONObject response) {
        return response == null ? null : response.optJSONArray("list");
    }
}
