package com.tds.achievement;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A failed achievement call: the server's code and error, or a transport failure.
 */
public class AchievementException extends Exception {
    /** The request got no answer (no network, server down); -1 is an answer without a code. */
    public static final int TRANSPORT_ERROR = -2;

    public final int code;

    public AchievementException(int code, String message) {
        super(message);
        this.code = code;
    }

    public String toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("error_description", getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
