/*
 * Flattens a TDSFriendInfo into a snapshot for serialization: the online flag, the user as a
 * generic map, and the rich presence as one JSON string. toJSON writes the snapshot with the
 * LeanCloud JSON helper.
 */
package com.tapsdk.friends.wrapper;

import cn.leancloud.gson.GsonWrapper;
import cn.leancloud.json.JSON;

import com.google.gson.reflect.TypeToken;
import com.tapsdk.friends.entities.TDSFriendInfo;

import java.util.Map;

class TDSFriendEngineInfo {
    public boolean online;
    public Map<String, Object> tdsUser;
    public String richPresence;
    public TDSFriendEngineInfo(TDSFriendInfo friendInfo){
        this.online = friendInfo.isOnline();
        // The user's JSON text is parsed back into a Map so it serializes as a nested object
        // instead of an escaped string.
        this.tdsUser = GsonWrapper.getGsonInstance().fromJson(friendInfo.getUser().toJSONInfo(), new TypeToken<Map<String, Object>>(){}.getType());
        // A String rich presence is kept as is; any other value is turned into JSON by Gson.
        this.richPresence = FriendDataUtil.toJSONString(friendInfo.getRichPresence());
    }

    public String toJSON() {
        return JSON.toJSONString(this);
    }
}
