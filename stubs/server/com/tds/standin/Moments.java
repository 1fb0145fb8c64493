// Stand-in server: the moments notice endpoint, notices per client and signed-in player, state in memory.
package com.tds.standin;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class Moments {
    private static final Pattern MAC_ID = Pattern.compile("^MAC id=\"([^\"]+)\".*,mac=\"[^\"]+\"");

    /** client_id + "/" + the player's token key id -> that player's notices, oldest first. */
    private final Map<String, JSONArray> notices = new HashMap<>();

    /** Posts a notice for the player whose access token has this key id, in this game. */
    public synchronized void addNotice(String clientId, String kid, String content) {
        JSONArray list = notices.computeIfAbsent(clientId + "/" + kid, k -> new JSONArray());
        try {
            list.put(new JSONObject().put("id", list.length() + 1).put("content", content));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** GET /moment/v1/notice?client_id=..., signed with a MAC Authorization header: the player's notices. */
    public synchronized MockResponse handle(RecordedRequest request) {
        if (!request.getMethod().equals("GET") || !request.getRequestUrl().encodedPath().equals("/moment/v1/notice")) {
            return StandInServer.error(404, 404, "not found");
        }
        String authorization = request.getHeader("Authorization");
        Matcher mac = MAC_ID.matcher(authorization == null ? "" : authorization);
        if (!mac.find()) {
            return StandInServer.error(401, 401, "MAC authorization required");
        }
        String clientId = request.getRequestUrl().queryParameter("client_id");
        if (clientId == null || clientId.isEmpty()) {
            return StandInServer.error(400, 400, "client_id required");
        }
        JSONArray list = notices.get(clientId + "/" + mac.group(1));
        list = list == null ? new JSONArray() : list;
        try {
            return StandInServer.json(200, new JSONObject().put("unread_count", list.length()).put("notices", list));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
