package com.tds.common.entities;

import java.util.HashSet;
import java.util.Set;

/**
 * The billboard's settings: the dimensions (key, value) the server picks announcements by.
 */
public class TapBillboardConfig {
    public final Set<Pair<String, String>> dimensionSet = new HashSet<>();
}
