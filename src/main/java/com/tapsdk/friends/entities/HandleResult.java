package com.tapsdk.friends.entities;

/**
 * The server's answer to a follow or block action.
 */
public class HandleResult {
    private final int syncCode;
    private final String message;

    public HandleResult(int syncCode, String message) {
        this.syncCode = syncCode;
        this.message = message;
    }

    public int getSyncCode() {
        return syncCode;
    }

    public String getMessage() {
        return message;
    }
}
