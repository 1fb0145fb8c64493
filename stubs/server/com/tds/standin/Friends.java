// Stand-in server: the friends service (/friend/v1 rich presence, logging, the friends WebSocket), the friend relation (mutual follows) and the share link's landing page.
package com.tds.standin;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friends {
    public static final String WS_PATH = "/friend/v1/ws";
    /** The share link a game sets; the landing page behind it opens the game with the link's payload. */
    public static final String SHARE_PATH = "/share";

    private final LeanCloudUsers users;
    /** objectId -> presence pairs. */
    private final Map<String, Map<String, String>> presence = new HashMap<>();
    /** The game's follow graph; friends are users who follow each other. */
    public final FollowGraph follows = new FollowGraph();
    /** The follow and block routes, of the game and of third-party platforms. */
    public final Follows relations;
    /** objectId -> the user's open friends WebSocket. */
    private final Map<String, WebSocket> sockets = new HashMap<>();
    /** Events logged through /friend/v1/monitor/logging, in order. */
    private final List<JSONObject> events = new ArrayList<>();

    public Friends(LeanCloudUsers users) {
        this.users = users;
        this.relations = new Follows(users, this);
    }

    /** The paths this handler answers. */
    public static boolean serves(String path) {
        return path.startsWith("/friend/v1/rich-presence/") || path.equals("/friend/v1/monitor/logging")
                || path.equals(WS_PATH) || path.equals(SHARE_PATH) || Follows.serves(path);
    }

    public MockResponse handle(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        if (path.equals(SHARE_PATH)) {
            return landing(url);
        }
        JSONObject me = users.userBySession(request.getHeader("X-LC-Session"));
        if (path.equals(WS_PATH)) {
            // The handshake carries the app key instead of a signature; a refusal is a plain 401.
            boolean known = me != null && request.getHeader("X-LC-Id") != null && request.getHeader("X-LC-Key") != null;
            return known ? new MockResponse().withWebSocketUpgrade(new Socket(me.optString("objectId")))
                    : StandInServer.error(401, 401, "Unauthorized.");
        }
        String sign = request.getHeader("X-LC-Sign");
        // The sign is only checked for its shape: 32 hex digits, a comma and digits. Its digest is
        // never compared with one computed from the app key, as LeanCloud does, so any well-formed
        // sign is accepted.
        if (request.getHeader("X-LC-Id") == null || sign == null || !sign.matches("[0-9a-f]{32},\\d+")) {
            return StandInServer.error(401, 401, "Unauthorized.");
        }
        try {
            if (path.equals("/friend/v1/rich-presence/config")) {
                return StandInServer.json(200, new JSONObject().put("enable_ws", true)
                        .put("ws_url", "ws://" + url.host() + ":" + url.port() + WS_PATH));
            }
            if (path.equals("/friend/v1/monitor/logging") && request.getMethod().equals("POST")) {
                synchronized (this) {
                    events.add(new JSONObject(request.getBody().readUtf8()));
                }
                return StandInServer.json(200, "{}");
            }
            if (me == null) {
                return StandInServer.error(401, 211, "Could not find user.");
            }
            String myId = me.getString("objectId");
            if (Follows.serves(path)) {
                return relations.handle(myId, request);
            }
            if (path.equals("/friend/v1/rich-presence/users/me") && request.getMethod().equals("POST")) {
                return setPresence(myId, new JSONObject(request.getBody().readUtf8()).getJSONArray("config"));
            }
            if (path.equals("/friend/v1/rich-presence/users")) {
                String ids = url.queryParameter("ids");
                if (ids == null || !ids.matches("\\{[^{}]+\\}")) {
                    return StandInServer.error(400, 400, "ids must be {id,...}");
                }
                JSONArray list = new JSONArray();
                for (String id : ids.substring(1, ids.length() - 1).split(",")) {
                    list.put(state(id));
                }
                return StandInServer.json(200, new JSONObject().put("list", list));
            }
        } catch (JSONException e) {
            return StandInServer.error(400, 1, "Invalid JSON: " + e.getMessage());
        }
        return StandInServer.error(404, 404, "not found");
    }

    /** Makes the two users friends of each other: each follows the other. */
    public void befriend(String a, String b) {
        follows.follow(a, b, null);
        follows.follow(b, a, null);
    }

    public Set<String> friendsOf(String objectId) {
        return new HashSet<>(follows.list("mutual", objectId));
    }

    /** Sends {"type", "value", "objectId"} to the user's WebSocket, if open. */
    public synchronized void push(String toId, int type, Object value, String userId) {
        WebSocket socket = sockets.get(toId);
        if (socket != null) {
            try {
                socket.send(new JSONObject().put("type", type).put("value", value).put("objectId", userId).toString());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The logged events named so, in order. */
    public synchronized List<JSONObject> events(String name) {
        List<JSONObject> named = new ArrayList<>();
        for (JSONObject event : events) {
            if (name.equals(event.optString("event"))) {
                named.add(event);
            }
        }
        return named;
    }

    /** {"objectId", "online", "richPresence"}, the shape of a presence entry and of list items. */
    public synchronized JSONObject state(String objectId) throws JSONException {
        Map<String, String> pairs = presence.get(objectId);
        return new JSONObject().put("objectId", objectId).put("online", sockets.containsKey(objectId))
                .put("richPresence", new JSONObject(pairs == null ? new HashMap<String, String>() : pairs));
    }

    private synchronized MockResponse setPresence(String myId, JSONArray config) throws JSONException {
        Map<String, String> pairs = presence.get(myId);
        if (pairs == null) {
            presence.put(myId, pairs = new LinkedHashMap<>());
        }
        for (int i = 0; i < config.length(); i++) {
            JSONObject pair = config.getJSONObject(i);
            String value = pair.optString("value");
            if (value.isEmpty()) {
                pairs.remove(pair.getString("key"));
            } else {
                pairs.put(pair.getString("key"), value);
            }
        }
        pushToFriends(myId, 31, JSONObject.NULL);
        return StandInServer.json(200, "{}");
    }

    private synchronized void pushToFriends(String userId, int type, Object value) {
        for (String friend : friendsOf(userId)) {
            push(friend, type, value, userId);
        }
    }

    /** The landing page: opens the game with the "ext" inside "p", and the link's other keys. */
    private static MockResponse landing(HttpUrl url) {
        String p = url.queryParameter("p");
        if (p == null) {
            return StandInServer.json(200, "{}");
        }
        HttpUrl.Builder opened = url.newBuilder().removeAllQueryParameters("p");
        try {
            String payload = new String(Base64.getUrlDecoder().decode(p), "UTF-8");
            opened.addQueryParameter("ext", new JSONObject(payload).getString("ext"));
        } catch (Exception e) {
            return StandInServer.error(400, 400, "bad share payload");
        }
        return new MockResponse().setResponseCode(302).setHeader("Location", opened.build().toString());
    }

    private class Socket extends WebSocketListener {
        private final String userId;

        Socket(String userId) {
            this.userId = userId;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (Friends.this) {
                WebSocket old = sockets.put(userId, webSocket);
                if (old != null) {
                    old.close(1000, "replaced");
                }
                pushToFriends(userId, 20, true);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            closed(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            closed(webSocket);
        }

        private void closed(WebSocket webSocket) {
            synchronized (Friends.this) {
                if (sockets.get(userId) == webSocket) {
                    sockets.remove(userId);
                    // Offline goes as type 20 with false: clients handle no other offline type.
                    pushToFriends(userId, 20, false);
                }
            }
        }
    }
}
