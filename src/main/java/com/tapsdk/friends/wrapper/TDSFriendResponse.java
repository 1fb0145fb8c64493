/*
 * Reply envelope holding a success flag, a content string and an int code, written out by toJSON
 * through FriendDataUtil's Gson serializer.
 */
package com.tapsdk.friends.wrapper;

public class TDSFriendResponse {
    public boolean success;
    public int code;
    public String content;

    /**
     * code keeps its default of 0 when this two-argument constructor is used.
     */
    public TDSFriendResponse(boolean success, String content) {
        this.success = success;
        this.content = content;
    }

    public TDSFriendResponse(boolean success, String content, int code) {
        this.success = success;
        this.content = content;
        this.code = code;
    }

    public String toJSON(){
        return FriendDataUtil.toJSONString(this);
    }
}
