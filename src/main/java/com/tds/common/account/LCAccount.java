package com.tds.common.account;

/**
 * The LeanCloud credentials of a signed-in user: client id, client token and session token.
 */
public class LCAccount extends TdsAccount<LCAccount> {
    public final String clientId;
    public final String clientToken;
    public final String sessionToken;

    public LCAccount(String clientId, String clientToken, String sessionToken) {
        this.clientId = clientId;
        this.clientToken = clientToken;
        this.sessionToken = sessionToken;
    }
}
