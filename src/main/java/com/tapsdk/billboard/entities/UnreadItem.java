/*
 * Holds the id and the publish and expire times of one unread announcement. All three keys are
 * required: a missing one stops parsing there, leaving it and later fields at 0. A null object
 * leaves all three at 0.
 */
package com.tapsdk.billboard.entities;

import java.io.Serializable;

import org.json.JSONObject;

public class UnreadItem implements Serializable {
    public int id;
    public long publishTime;
    public long expireTime;

    public UnreadItem(JSONObject jsonObject) {
        if (null == jsonObject) {
            return;
        }
        try {
            id = jsonObject.getInt("id");
            publishTime = jsonObject.getLong("publish_time");
            expireTime = jsonObject.getLong("expire_time");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "UnreadItem{" +
                "id=" + id +
                ", publishTime=" + publishTime +
                ", expireTime=" + expireTime +
                '}';
    }
}
