/*
 * Holds marquee display settings parsed from a JSON string: colors, font choice, repeat count,
 * icon URL, and separate screen settings for the horizontal and vertical layouts. The constructor
 * never throws. An empty or null string leaves every field at its declared default, and a parse
 * error keeps whatever was read before the failure.
 */
package com.tapsdk.billboard.entities;

import android.text.TextUtils;

import com.tapsdk.billboard.constants.Constants;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MarqueeConfig implements Serializable {

    public static class ScreenConfig implements Serializable {
        public static final String SCREEN_WIDTH_FIXED = "fixed";
        public static final String SCREEN_WIDTH_FILL = "fill";

        public String screenWidthType = SCREEN_WIDTH_FIXED; // width_type
        public int scrollWidth = 300; // width
        public String position = Constants.MarqueePosition.TOP.value; //Position
        public int horizontalMargin = 0; // Margin Horizontal
        public int verticalMargin = 0; // Margin Vertical
        public int positionMarginX = 0; // XMargin
        public int positionMarginY = 0; //  YMargin

        public ScreenConfig(JSONObject jsonObject) {
            if (null == jsonObject) {
                return;
            }
            // When an object is given, missing keys fall back to values other than the field
            // initialisers: width 520 instead of 300, and margins 10 and 3 instead of 0. So a null
            // object and an empty object give different layouts.
            screenWidthType = jsonObject.optString("scroll_width_type", SCREEN_WIDTH_FIXED);
            scrollWidth = jsonObject.optInt("scroll_width", 520);
            position = jsonObject.optString("position", Constants.MarqueePosition.TOP.value);
            horizontalMargin = jsonObject.optInt("scroll_margin_x", 10);
            verticalMargin = jsonObject.optInt("scroll_margin_y", 3);
            positionMarginX = jsonObject.optInt("position_offset_x", 0);
            positionMarginY = jsonObject.optInt("position_offset_y", 0);
        }
    }

    public String textColor = "#ffffff";
    public String backgroundColor = "#000000";
    public boolean useSystemFont = true;
    public String customFont = null;
    public int repeatCount = 1;
    public String iconUrl = "";
    public ScreenConfig horizontal;
    public ScreenConfig vertical;

    public MarqueeConfig(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                textColor = jsonObject.optString("default_text_color", "#ffffff");
                backgroundColor = jsonObject.optString("content_background_color", "#000000");
                useSystemFont = jsonObject.optBoolean("use_system_font", true);
                // An absent key gives an empty string here, while the field initialiser is null,
                // so null means the JSON was empty or failed before this step.
                customFont = jsonObject.optString("custom_font", "");
                repeatCount = jsonObject.optInt("repeat_count", 1);
                JSONObject icon = jsonObject.optJSONObject("icon");
                if (null !=  icon) {
                    iconUrl = icon.optString("url");
                }
                // horizontal and vertical stay null when their objects are absent, so callers must
                // handle a missing layout.
                JSONObject horizontalObject = jsonObject.optJSONObject("horizontal");
                if (null != horizontalObject) {
                    horizontal = new ScreenConfig(horizontalObject);
                }
                JSONObject verticalObject = jsonObject.optJSONObject("vertical");
                if (null != verticalObject) {
                    vertical = new ScreenConfig(verticalObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
