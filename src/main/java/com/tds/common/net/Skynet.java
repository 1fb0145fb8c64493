package com.tds.common.net;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry of API clients by SDK name. Registering a name again replaces its client.
 */
public class Skynet {
    private static final Skynet INSTANCE = new Skynet();

    private final Map<String, TdsApiClient> clients = Collections.synchronizedMap(new HashMap<String, TdsApiClient>());

    private Skynet() {
    }

    public static Skynet getInstance() {
        return INSTANCE;
    }

    /**
     * Null when nothing is registered under that name.
     */
    public TdsApiClient getTdsApiClient(String name) {
        return clients.get(name);
    }

    public void registerTdsClient(String name, TdsApiClient client) {
        clients.put(name, client);
    }
}
