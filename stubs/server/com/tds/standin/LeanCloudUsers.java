// Stand-in server: the LeanCloud users module (auth-data login, me, by id, where queries), state in memory.
package com.tds.standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class LeanCloudUsers {
    private static final String HEX = "0123456789abcdef";
    private static final String ALNUM = "abcdefghijklmnopqrstuvwxyz0123456789";

    private final Random random = new Random();
    /** objectId -> full user record (with sessionToken), in creation order. */
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** platform + ":" + account id -> objectId. */
    private final Map<String, String> accounts = new HashMap<>();
    /** sessionToken -> objectId. */
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> shortIds = new HashMap<>();

    public synchronized MockResponse handle(RecordedRequest request) {
        // Only the presence of X-LC-Id and X-LC-Key is checked, so any values pass. LeanCloud
        // itself rejects an unknown app id or a wrong key. It also accepts an X-LC-Sign header in
        // place of X-LC-Key, which this stub answers with 401.
        if (request.getHeader("X-LC-Id") == null || request.getHeader("X-LC-Key") == null) {
            return StandInServer.error(401, 401, "Unauthorized.");
        }
        String path = request.getRequestUrl().encodedPath();
        String method = request.getMethod();
        try {
            if (path.equals("/1.1/users") && method.equals("POST")) {
                return logIn(request.getBody().readUtf8());
            }
            if (path.equals("/1.1/users") && method.equals("GET")) {
                return find(request.getRequestUrl().queryParameter("where"));
            }
            if (path.equals("/1.1/users/me") && method.equals("GET")) {
                JSONObject user = userBySession(request.getHeader("X-LC-Session"));
                return user == null ? StandInServer.error(400, 211, "Could not find user.")
                        : StandInServer.json(200, user);
            }
            if (path.startsWith("/1.1/users/") && method.equals("GET")) {
                JSONObject user = userById(path.substring("/1.1/users/".length()));
                return user == null ? StandInServer.error(404, 211, "Could not find user.")
                        : StandInServer.json(200, user);
            }
        } catch (JSONException e) {
            return StandInServer.error(400, 1, "Invalid JSON: " + e.getMessage());
        }
        return StandInServer.error(404, 404, "not found");
    }

    /** The user of this session, with its sessionToken; null if none. */
    public synchronized JSONObject userBySession(String sessionToken) {
        String objectId = sessionToken == null ? null : sessions.get(sessionToken);
        return objectId == null ? null : copy(users.get(objectId), true);
    }

    /** The user with this objectId, without its sessionToken; null if none. */
    public synchronized JSONObject userById(String objectId) {
        JSONObject user = users.get(objectId);
        return user == null ? null : copy(user, false);
    }

    private MockResponse logIn(String body) throws JSONException {
        JSONObject authData = new JSONObject(body).optJSONObject("authData");
        if (authData == null || authData.length() != 1) {
            return StandInServer.error(400, 1, "authData with one platform is required.");
        }
        String platform = authData.keys().next();
        JSONObject data = authData.optJSONObject(platform);
        if (data == null) {
            return StandInServer.error(400, 1, "authData." + platform + " must be an object.");
        }
        // "anonymous" names its account by id, the sign-in ("taptap") by kid.
        String accountId = data.optString("id", data.optString("kid"));
        if (accountId.isEmpty()) {
            return StandInServer.error(400, 1, "authData." + platform + " has no account id.");
        }
        String key = platform + ":" + accountId;
        String objectId = accounts.get(key);
        if (objectId != null) {
            return StandInServer.json(200, copy(users.get(objectId), true));
        }
        JSONObject user = newUser();
        accounts.put(key, user.getString("objectId"));
        return StandInServer.json(201, copy(user, true));
    }

    private JSONObject newUser() throws JSONException {
        String objectId;
        do {
            objectId = randomString(HEX, 24);
        } while (users.containsKey(objectId));
        String shortId;
        do {
            shortId = randomString(ALNUM, 6);
        } while (shortIds.containsKey(shortId));
        String sessionToken = randomString(ALNUM, 32);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        JSONObject user = new JSONObject();
        user.put("objectId", objectId);
        user.put("sessionToken", sessionToken);
        user.put("shortId", shortId);
        user.put("nickname", "user" + shortId);
        user.put("createdAt", format.format(new Date()));
        users.put(objectId, user);
        sessions.put(sessionToken, objectId);
        shortIds.put(shortId, objectId);
        return user;
    }

    private MockResponse find(String where) throws JSONException {
        JSONObject conditions = where == null ? new JSONObject() : new JSONObject(where);
        JSONArray results = new JSONArray();
        // Every matching user is returned in creation order, and limit, skip and order are not
        // read. LeanCloud itself returns at most 100 results when no limit is given.
        for (JSONObject user : users.values()) {
            if (matches(user, conditions)) {
                results.put(copy(user, false));
            }
        }
        return StandInServer.json(200, new JSONObject().put("results", results));
    }

    private static boolean matches(JSONObject user, JSONObject conditions) {
        Iterator<String> keys = conditions.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object condition = conditions.opt(key);
            Object value = user.opt(key);
            if (value == null) {
                return false;
            }
            // Only $contains is read as an operator. Any other condition is compared with the
            // field by string form, so LeanCloud operators such as $in, $ne or $regex are not
            // evaluated. A condition using one of them matches only a field whose text equals the
            // condition's JSON.
            if (condition instanceof JSONObject && ((JSONObject) condition).has("$contains")) {
                if (!String.valueOf(value).contains(((JSONObject) condition).optString("$contains"))) {
                    return false;
                }
            } else if (!String.valueOf(value).equals(String.valueOf(condition))) {
                return false;
            }
        }
        return true;
    }

    private static JSONObject copy(JSONObject user, boolean withSession) {
        try {
            JSONObject copy = new JSONObject(user.toString());
            if (!withSession) {
                copy.remove("sessionToken");
            }
            return copy;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private String randomString(String alphabet, int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return builder.toString();
    }
}
