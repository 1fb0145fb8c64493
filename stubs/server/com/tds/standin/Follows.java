// Stand-in server: follows and blocks, /friend/v2 among the game's users and /friend/v1/thirdparty per platform, with paged lists.
package com.tds.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Follows {
    private static final String V2 = "/friend/v2/", THIRD_PARTY = "/friend/v1/thirdparty/";
    private static final String[] RELATIONS = {"none", "following", "mutual", "blocked"};

    private final LeanCloudUsers users;
    private final Friends friends;
    /** platform -> its graph. */
    private final Map<String, FollowGraph> platforms = new HashMap<>();

    Follows(LeanCloudUsers users, Friends friends) {
        this.users = users;
        this.friends = friends;
    }

    public static boolean serves(String path) {
        return path.startsWith(V2) || path.startsWith(THIRD_PARTY);
    }

    /** The graph of a third-party platform. */
    public synchronized FollowGraph platform(String name) {
        return platforms.computeIfAbsent(name, key -> new FollowGraph());
    }

    /** Answers a request of the user myId. */
    MockResponse handle(String myId, RecordedRequest request) throws JSONException {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        boolean v2 = path.startsWith(V2);
        String action = path.substring(v2 ? V2.length() : THIRD_PARTY.length());
        if (action.matches("(follow|fans|mutual|block)-list") && request.getMethod().equals("GET")) {
            String platform = url.queryParameter("platform");
            if (!v2 && (platform == null || platform.isEmpty())) {
                return StandInServer.error(400, 400, "platform is required");
            }
            FollowGraph graph = v2 ? friends.follows : platform(platform);
            return page(graph.list(action.substring(0, action.length() - 5), myId), url, !v2);
        }
        if (!action.matches("follow|unfollow|block|unblock") || !request.getMethod().equals("POST")) {
            return StandInServer.error(404, 404, "not found");
        }
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        String other = body.optString("objectId");
        if (!v2 && body.optString("platform").isEmpty()) {
            return StandInServer.error(400, 400, "platform is required");
        }
        if (users.userById(other) == null) {
            return StandInServer.error(404, 211, "Could not find user.");
        }
        if (other.equals(myId)) {
            return StandInServer.error(400, 400, "cannot " + action + " yourself");
        }
        FollowGraph graph = v2 ? friends.follows : platform(body.getString("platform"));
        if (action.equals("follow")) {
            if (graph.blocks(myId, other)) {
                return StandInServer.error(403, 403, "blocked");
            }
            graph.follow(myId, other, body.optJSONObject("attributes"));
        } else if (action.equals("unfollow")) {
            graph.unfollow(myId, other);
        } else if (action.equals("block")) {
            graph.block(myId, other);
        } else {
            graph.unblock(myId, other);
        }
        int relation = graph.relation(myId, other);
        return StandInServer.json(200, v2 ? new JSONObject().put("syncCode", relation).put("message", RELATIONS[relation]) : "{}");
    }

    /** One page of these users: limit, a numeric skip, and sort_field "online" putting online users first. */
    private MockResponse page(List<String> ids, HttpUrl url, boolean thirdParty) throws JSONException {
        int limit, skip;
        try {
            limit = Integer.parseInt(url.queryParameter("limit"));
            String token = url.queryParameter("skip");
            skip = token == null ? 0 : Integer.parseInt(token);
        } catch (NumberFormatException e) {
            return StandInServer.error(400, 400, "limit and skip must be numbers");
        }
        if (limit < 1 || skip < 0) {
            return StandInServer.error(400, 400, "limit must be positive, skip not negative");
        }
        List<JSONObject> items = new ArrayList<>();
        for (String id : ids) {
            JSONObject user = users.userById(id);
            JSONObject item = friends.state(id).put("user", user);
            if (thirdParty) {
                item.put("userId", id).put("userName", user.optString("nickname"));
            }
            items.add(item);
        }
        if ("online".equals(url.queryParameter("sort_field"))) {
            items.sort(Comparator.comparing(item -> !item.optBoolean("online")));
        }
        boolean last = skip + limit >= items.size();
        JSONObject reply = new JSONObject()
                .put("list", new JSONArray(items.subList(Math.min(skip, items.size()), Math.min(skip + limit, items.size()))))
                .put("isLastPage", last);
        return StandInServer.json(200, last ? reply : reply.put("nextSkip", String.valueOf(skip + limit)));
    }
}
