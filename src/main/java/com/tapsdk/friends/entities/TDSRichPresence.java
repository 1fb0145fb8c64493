package com.tapsdk.friends.entities;

import java.util.HashMap;

/**
 * A user's rich presence: its key/value pairs.
 */
public class TDSRichPresence extends HashMap<String, String> {
}
