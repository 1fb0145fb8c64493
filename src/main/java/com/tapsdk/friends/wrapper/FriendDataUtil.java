/*
 * Turns friendship-request objects into plain maps and serializes values to JSON strings for the
 * wrapper layer. tdsRequestToMap nests the lcRequestToMap output under "request" and adds the
 * friend as a TDSFriendEngineInfo under "user"; toJSONString then writes such values out through
 * Gson.
 */
package com.tapsdk.friends.wrapper;

import cn.leancloud.LCFriendshipRequest;
import cn.leancloud.LCUser;

import com.google.gson.GsonBuilder;
import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.friends.entities.TDSFriendshipRequest;

import java.util.HashMap;
import java.util.Map;

public class FriendDataUtil {

    public static Map lcRequestToMap(LCFriendshipRequest request) {
        Map map = new HashMap();
        map.put("objectId", request.getObjectId());
        // Status is read as a generic field and stored as whatever type it holds.
        map.put("status", request.get("status"));
        // Each user is cast to TDSUser and stored as its toJSONInfo output; when a user is absent
        // its key is left out instead of being set to null.
        if (request.getSourceUser() != null) {
            LCUser lcUser = LCUser.cast(request.getSourceUser(), TDSUser.class);
            map.put("user", lcUser.toJSONInfo());
        }
        if (request.getFriend() != null) {
            LCUser lcUser = LCUser.cast(request.getFriend(), TDSUser.class);
            map.put("friendInfo", lcUser.toJSONInfo());
        }

        return map;
    }

    public static Map tdsRequestToMap(TDSFriendshipRequest request) {
        Map map = new HashMap();
        // The wrapped request must be non-null, since lcRequestToMap calls getObjectId on it
        // directly.
        map.put("request", FriendDataUtil.lcRequestToMap(request.getLcFriendshipRequest()));
        if (request.getFriendInfo() != null) {
            map.put("user", new TDSFriendEngineInfo(request.getFriendInfo()));
        }
        return map;
    }

    public static String toJSONString(Object object) {
        try {
            // Strings come back unchanged, so text that is already JSON is not quoted a second
            // time.
            if (object instanceof String) {
                return (String) object;
            } else {
                return (new GsonBuilder()).disableHtmlEscaping().create().toJson(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any serialization failure yields an empty string rather than an exception.
            return "";
        }
    }
}
