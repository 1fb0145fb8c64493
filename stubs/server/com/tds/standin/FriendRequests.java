// Stand-in server: LeanCloud friend requests (class LCFriendshipRequest): create, received by status, by id, accept, decline, delete.
package com.tds.standin;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendRequests {
    public static final String PATH = "/1.1/classes/LCFriendshipRequest";
    /** The statuses, by their bit in a status filter: 1, 2, 4. */
    private static final String[] STATUS = {"pending", "accepted", "declined"};

    private final LeanCloudUsers users;
    private final Friends friends;
    /** objectId -> {objectId, status, attributes, sourceUser, friend} (users by id), in creation order. */
    private final Map<String, JSONObject> requests = new LinkedHashMap<>();
    private int lastId;

    public FriendRequests(LeanCloudUsers users, Friends friends) {
        this.users = users;
        this.friends = friends;
    }

    public synchronized MockResponse handle(RecordedRequest request) {
        JSONObject me = users.userBySession(request.getHeader("X-LC-Session"));
        // The app headers are only checked for presence, not for the id and key values that
        // LeanCloud verifies.
        if (request.getHeader("X-LC-Id") == null || request.getHeader("X-LC-Key") == null || me == null) {
            return StandInServer.error(401, 401, "Unauthorized.");
        }
        HttpUrl url = request.getRequestUrl();
        String tail = url.encodedPath().substring(PATH.length());
        String[] rest = tail.isEmpty() ? new String[0] : tail.split("/");
        String method = request.getMethod();
        try {
            String myId = me.getString("objectId");
            if (rest.length == 0 && method.equals("POST")) {
                return create(myId, new JSONObject(request.getBody().readUtf8()));
            }
            if (rest.length == 0 && method.equals("GET")) {
                return received(myId, number(url, "status", 7), number(url, "skip", 0), number(url, "limit", 100));
            }
            JSONObject found = rest.length > 1 ? requests.get(rest[1]) : null;
            if (found == null || !myId.equals(found.getString("sourceUser")) && !myId.equals(found.getString("friend"))) {
                return StandInServer.error(404, 101, "Object not found.");
            }
            if (rest.length == 2 && method.equals("GET")) {
                return StandInServer.json(200, render(found));
            }
            if (rest.length == 2 && method.equals("DELETE")) {
                requests.remove(rest[1]);
                return StandInServer.json(200, "{}");
            }
            if (rest.length == 3 && method.equals("PUT") && rest[2].matches("accept|decline")) {
                return answer(myId, found, rest[2].equals("accept"), new JSONObject(request.getBody().readUtf8()));
            }
        } catch (NumberFormatException | JSONException e) {
            return StandInServer.error(400, 1, "Invalid request: " + e.getMessage());
        }
        return StandInServer.error(404, 404, "not found");
    }

    /** The new request from me to body.friend, pushed to the friend as type 0. */
    private MockResponse create(String myId, JSONObject body) throws JSONException {
        String friendId = body.optString("friend");
        if (users.userById(friendId) == null) {
            return StandInServer.error(404, 211, "Could not find user.");
        }
        if (friendId.equals(myId)) {
            return StandInServer.error(400, 400, "cannot send a friend request to yourself");
        }
        if (friends.follows.blocks(myId, friendId)) {
            return StandInServer.error(403, 403, "blocked");
        }
        String id = String.format("%024x", ++lastId);
        JSONObject created = new JSONObject().put("objectId", id).put("status", STATUS[0]).put("sourceUser", myId)
                .put("friend", friendId).put("attributes", body.optJSONObject("friendship"));
        requests.put(id, created);
        friends.push(friendId, 0, id, myId);
        return StandInServer.json(201, render(created));
    }

    /** The requests to me whose status bit is in the filter, from skip, at most limit. */
    private MockResponse received(String myId, int status, int skip, int limit) throws JSONException {
        JSONArray results = new JSONArray();
        int index = 0;
        for (JSONObject request : requests.values()) {
            int bit = 1 << Arrays.asList(STATUS).indexOf(request.getString("status"));
            if (myId.equals(request.getString("friend")) && (status & bit) != 0 && index++ >= skip && results.length() < limit) {
                results.put(render(request));
            }
        }
        return StandInServer.json(200, new JSONObject().put("results", results));
    }

    /** The friend accepts (both follow each other: friends) or declines a pending request; the sender hears it. */
    private MockResponse answer(String myId, JSONObject request, boolean accept, JSONObject body) throws JSONException {
        String sourceId = request.getString("sourceUser");
        if (!myId.equals(request.getString("friend")) || !request.getString("status").equals(STATUS[0])) {
            return StandInServer.error(403, 403, "only the friend answers a pending request");
        }
        request.put("status", STATUS[accept ? 1 : 2]);
        if (accept) {
            friends.follows.follow(sourceId, myId, request.optJSONObject("attributes"));
            friends.follows.follow(myId, sourceId, body.optJSONObject("friendship"));
        }
        friends.push(sourceId, accept ? 2 : 1, request.getString("objectId"), myId);
        return StandInServer.json(200, render(request));
    }

    private JSONObject render(JSONObject request) throws JSONException {
        return new JSONObject(request.toString()).put("sourceUser", users.userById(request.getString("sourceUser")))
                .put("friend", users.userById(request.getString("friend")));
    }

    private static int number(HttpUrl url, String name, int otherwise) {
        String value = url.queryParameter(name);
        return value == null ? otherwise : Integer.parseInt(value);
    }
}
