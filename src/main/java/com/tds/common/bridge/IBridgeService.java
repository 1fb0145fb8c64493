package com.tds.common.bridge;

/**
 * Marks a service whose methods a game engine calls through the bridge.
 */
public interface IBridgeService {
}
