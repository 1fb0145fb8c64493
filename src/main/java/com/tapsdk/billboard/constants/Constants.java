package com.tapsdk.billboard.constants;

public class Constants {

    /**
     * Marquee positions as the server names them; any other value, such as "bottomRight", is
     * bottom-end.
     */
    public enum MarqueePosition {
        TOP("top"),
        TOP_LEFT("topLeft"),
        TOP_RIGHT("topRight"),
        BOTTOM("bottom"),
        BOTTOM_LEFT("bottomLeft");

        public final String value;

        MarqueePosition(String value) {
            this.value = value;
        }
    }
}
