package com.tds.common.wrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values one module publishes for the bridges of others, such as the current "sessionToken" and
 * "objectId".
 */
public enum TapPropertiesHolder {
    INSTANCE;

    private final Map<String, String> properties = new ConcurrentHashMap<>();

    public String getProperty(String key) {
        return properties.get(key);
    }

    /**
     * A null value removes the key.
     */
    public void setProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }
}
