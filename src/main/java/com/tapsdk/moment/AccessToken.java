package com.tapsdk.moment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform sign-in's MAC access token, parsed from the JSON its "currentAccessToken" hands out:
 * the key id and the key that signs the notice request.
 */
public class AccessToken {
    public final String kid;
    public final String macKey;

    public AccessToken(String json) throws JSONException {
        JSONObject token = new JSONObject(json);
        kid = token.getString("kid");
        macKey = token.getString("mac_key");
    }
}
