package com.tds.common.entities;

/**
 * The token a TapAccountProvider hands to a module; here the session token of the user.
 */
public class AccessToken {
    public final String token;

    public AccessToken(String token) {
        this.token = token;
    }
}
