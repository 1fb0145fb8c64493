package com.tapsdk.moment.utils;

import java.util.Collections;
import java.util.Map;

/**
 * An in-process bus with one receiver; broadcasts are delivered at once on the sender's thread
 * and dropped while no receiver is registered.
 */
public class SimpleLocalBroadcastManager {
    private static final SimpleLocalBroadcastManager INSTANCE = new SimpleLocalBroadcastManager();

    private volatile BroadcastReceiver receiver;

    public interface BroadcastReceiver {
        void onReceive(String action, Map<String, String> params);
    }

    public static SimpleLocalBroadcastManager getInstance() {
        return INSTANCE;
    }

    public void registerReceiver(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    public void unRegisterReceiver() {
        receiver = null;
    }

    public void sendBroadcast(String action) {
        sendBroadcast(action, Collections.<String, String>emptyMap());
    }

    public void sendBroadcast(String action, Map<String, String> params) {
        BroadcastReceiver current = receiver;
        if (current != null) {
            current.onReceive(action, params);
        }
    }
}
