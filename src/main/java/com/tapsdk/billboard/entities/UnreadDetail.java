/*
 * Models one announcement returned by the detail query and flattens its rich-text content into
 * plain text. The constructor swallows every error, so a bad object yields a partly filled
 * instance instead of an exception.
 */
package com.tapsdk.billboard.entities;

import com.tapsdk.billboard.utils.TapBillboardLogger;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnreadDetail implements Serializable {

    public int id;
    public String content;
    public String type;
    public String template;
    public String shortTitle;
    public String longTitle;
    public String jumpLocation;
    public String jumpLink;
    public long publishTime;
    public long expireTime;


    public UnreadDetail(JSONObject jsonObject) {
        if (null == jsonObject) {
            return;
        }
        try {
            // id and content are required. If either is missing, or content is not a JSON array
            // string, the catch below leaves this and every later field at 0 or null.
            id = jsonObject.getInt("id");
            String contentStr = jsonObject.getString("content");
            content = parseContent(new JSONArray(contentStr));
            // The remaining keys are optional; missing strings become empty and missing times
            // become 0.
            type = jsonObject.optString("type");
            template = jsonObject.optString("template");
            shortTitle = jsonObject.optString("short_title");
            longTitle = jsonObject.optString("long_title");
            jumpLocation = jsonObject.optString("jump_location");
            jumpLink = jsonObject.optString("jump_link");
            publishTime = jsonObject.optLong("publish_time");
            expireTime = jsonObject.optLong("expire_time");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Concatenates the text of every child of each paragraph node with no separator, skipping
     * other node types. For [{"type":"paragraph","children":[{"text":"Hi "},{"text":"all"}]}] it
     * returns "Hi all".
     */
    private String parseContent(JSONArray jsonArray) {

        if (null == jsonArray || jsonArray.length() == 0) {
            return "";
        }
        StringBuilder contentBuilder = new StringBuilder();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String textType = jsonObject.optString("type", "");
                if (textType.equals("paragraph")) {
                    JSONArray children = jsonObject.getJSONArray("children");
                    for (int j = 0; j < children.length(); j++) {
                        JSONObject textObject = children.getJSONObject(j);
                        if (textObject.has("text")) {
                            contentBuilder.append(textObject.getString("text"));
                        } else {
                            // Children without text are logged and skipped rather than failing the
                            // whole parse.
                            TapBillboardLogger.d("billboard invalid marquee data is " + textObject);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any structural error discards the text already collected and yields an empty string.
            return "";
        }
        return contentBuilder.toString();
    }

    @Override
    public String toString() {
        return "UnreadDetail{" +
                "id=" + id +
                ", content='" + content + '\'' +
                ", type='" + type + '\'' +
                ", template='" + template + '\'' +
                ", shortTitle='" + shortTitle + '\'' +
                ", longTitle='" + longTitle + '\'' +
                ", jumpLocation='" + jumpLocation + '\'' +
                ", jumpLink='" + jumpLink + '\'' +
                ", publishTime=" + publishTime +
                ", expireTime=" + expireTime +
                '}';
    }
}
