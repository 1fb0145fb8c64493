package com.tds.common.bridge;

/**
 * Takes a bridge method's JSON reply back to the game engine.
 */
public interface BridgeCallback {
    void onResult(String result);
}
