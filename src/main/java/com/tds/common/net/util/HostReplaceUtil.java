package com.tds.common.net.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Replaces a host, or a whole base URL, with another one, e.g. to point an SDK at a test server.
 * Keys are matched as exact strings.
 */
public class HostReplaceUtil {
    private static final HostReplaceUtil INSTANCE = new HostReplaceUtil();

    private final Map<String, String> replacedHosts = Collections.synchronizedMap(new HashMap<String, String>());

    private HostReplaceUtil() {
    }

    public static HostReplaceUtil getInstance() {
        return INSTANCE;
    }

    public void setReplacedHost(String host, String replacement) {
        replacedHosts.put(host, replacement);
    }

    /**
     * The replacement registered for host, or host itself when there is none.
     */
    public String getReplacedHost(String host) {
        String replacement = replacedHosts.get(host);
        return replacement != null ? replacement : host;
    }
}
