package com.tds.common.websocket;

public class WebSocketMessage {
    /**
     * The module a listener takes messages for.
     */
    public enum Type {
        MESSAGE_TYPE_TAP_FRIEND
    }
}
