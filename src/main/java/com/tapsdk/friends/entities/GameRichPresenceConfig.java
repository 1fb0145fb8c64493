package com.tapsdk.friends.entities;

import org.json.JSONObject;

/**
 * The game's friends config: {"ws_url", "enable_ws"}. Valid when it names a WebSocket URL.
 */
public class GameRichPresenceConfig {
    private final String wsUrl;
    private final boolean enableWS;

    public GameRichPresenceConfig(JSONObject json) {
        wsUrl = json == null ? "" : json.optString("ws_url");
        enableWS = json != null && json.optBoolean("enable_ws");
    }

    public boolean isValid() {
        return !wsUrl.isEmpty();
    }

    public boolean enableWS() {
        return enableWS;
    }

    public String getWsUrl() {
        return wsUrl;
    }
}
