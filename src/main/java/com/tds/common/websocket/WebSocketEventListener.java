package com.tds.common.websocket;

/**
 * Events of the shared WebSocket, delivered on okhttp's reader thread.
 */
public interface WebSocketEventListener {
    void onOpen();

    /**
     * remote is true when the peer or the network ended the connection. A handshake the server
     * refused arrives here with its HTTP status in the reason, e.g. "401 Unauthorized".
     */
    void onClose(int code, String reason, boolean remote);

    void onMessage(String message);

    void onError(Exception e);
}
