package com.taptap.login;

import android.app.Activity;

import com.tds.common.isc.IscMethod;
import com.tds.common.isc.IscService;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the platform sign-in SDK, ISC service "TapLogin". The real SDK asks the player to
 * authorise the game in the platform's app or web page; this stand-in signs in at once and makes
 * the access token itself. The token stays current until the next process.
 */
@IscService("TapLogin")
public class IscTapLoginService {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static volatile String currentAccessToken;

    /**
     * Reuses the current token when there is one; returns it as a JSON object string.
     */
    @IscMethod("login")
    public static synchronized String login(Activity activity, String[] permissions) throws JSONException {
        if (currentAccessToken == null) {
            JSONObject token = new JSONObject();
            token.put("kid", randomHex(16));
            token.put("access_token", randomHex(32));
            token.put("token_type", "mac");
            token.put("mac_key", randomHex(20));
            token.put("mac_algorithm", "hmac-sha-1");
            token.put("scope", permissions == null || permissions.length == 0 ? "public_profile"
                    : String.join(",", permissions));
            currentAccessToken = token.toString();
        }
        return currentAccessToken;
    }

    /**
     * Null before login.
     */
    @IscMethod("currentAccessToken")
    public static String currentAccessToken() {
        return currentAccessToken;
    }

    private static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
