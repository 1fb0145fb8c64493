/*
 * Fetches the game's rich-presence configuration from the server and hands it to the caller as a
 * GameRichPresenceConfig. Request failures reach the caller as a TDSFriendError. Callers share the
 * one instance held by the Single enum.
 */
package com.tapsdk.friends.service;

import com.tapsdk.friends.Callback;
import com.tapsdk.friends.constants.ServerApi;
import com.tapsdk.friends.entities.GameRichPresenceConfig;
import com.tapsdk.friends.exceptions.TDSFriendError;
import com.tapsdk.friends.net.JsonWithHeadRequest;

import org.json.JSONObject;

public class ConfigService {
    public static ConfigService getInstance() {
        return Single.INSTANCE.service;
    }

    /**
     * Asynchronous: the method returns before the reply arrives. With a null callback the request
     * is still sent, but its outcome is dropped.
     */
    public void getGameConfig(Callback<GameRichPresenceConfig> callback) {
        JsonWithHeadRequest request = new JsonWithHeadRequest(ServerApi.RICH_CONFIG.url, new JsonWithHeadRequest.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (callback != null) {
                    callback.onSuccess(new GameRichPresenceConfig(response));
                }
            }
        }, new JsonWithHeadRequest.ErrorListener() {
            @Override
            public void onErrorResponse(int code, String message) {
                if (callback != null) {
                    callback.onFail(TDSFriendError.createError(code, message));
                }
            }
        });
        request.execute();
    }

    /**
     * Enum-backed holder: the JVM creates the constant once, so getInstance returns the same
     * object on every call.
     */
    enum Single {
        INSTANCE;
        ConfigService service = new ConfigService();
    }
}
