// Stand-in server: who follows and who blocks whom, among the game's users or on one third-party platform.
package com.tds.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class FollowGraph {
    /** The relation codes: what a user is to another after an action. */
    public static final int NONE = 0, FOLLOWING = 1, MUTUAL = 2, BLOCKED = 3;

    /** a -> (b -> the attributes a follows b with), in follow order. */
    private final Map<String, Map<String, JSONObject>> follows = new LinkedHashMap<>();
    /** a -> the users a blocks. */
    private final Map<String, Set<String>> blocks = new LinkedHashMap<>();

    public synchronized void follow(String a, String b, JSONObject attributes) {
        followees(a).put(b, attributes == null ? new JSONObject() : attributes);
    }

    public synchronized void unfollow(String a, String b) {
        followees(a).remove(b);
    }

    /** a blocks b: neither follows the other any more. */
    public synchronized void block(String a, String b) {
        blocked(a).add(b);
        unfollow(a, b);
        unfollow(b, a);
    }

    public synchronized void unblock(String a, String b) {
        blocked(a).remove(b);
    }

    /** Whether either of the two blocks the other. */
    public synchronized boolean blocks(String a, String b) {
        return blocked(a).contains(b) || blocked(b).contains(a);
    }

    /** What b is to a: BLOCKED, MUTUAL, FOLLOWING or NONE. */
    public synchronized int relation(String a, String b) {
        if (blocked(a).contains(b)) {
            return BLOCKED;
        }
        return followees(a).containsKey(b) ? (followees(b).containsKey(a) ? MUTUAL : FOLLOWING) : NONE;
    }

    public synchronized JSONObject attributes(String a, String b) {
        return followees(a).get(b);
    }

    /** The users of a's "follow", "fans", "mutual" or "block" list, in order. */
    public synchronized List<String> list(String kind, String a) {
        List<String> ids = new ArrayList<>();
        if (kind.equals("block")) {
            ids.addAll(blocked(a));
        } else if (kind.equals("fans")) {
            for (Map.Entry<String, Map<String, JSONObject>> entry : follows.entrySet()) {
                if (entry.getValue().containsKey(a)) {
                    ids.add(entry.getKey());
                }
            }
        } else {
            for (String b : followees(a).keySet()) {
                if (kind.equals("follow") || followees(b).containsKey(a)) {
                    ids.add(b);
                }
            }
        }
        return ids;
    }

    private Map<String, JSONObject> followees(String a) {
        return follows.computeIfAbsent(a, key -> new LinkedHashMap<>());
    }

    private Set<String> blocked(String a) {
        return blocks.computeIfAbsent(a, key -> new LinkedHashSet<>());
    }
}
