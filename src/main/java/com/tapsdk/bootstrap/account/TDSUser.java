package com.tapsdk.bootstrap.account;

import com.tds.common.wrapper.TapPropertiesHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import cn.leancloud.LCUser;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

/**
 * The game's user on the LeanCloud client. Login and logout keep the "sessionToken" and
 * "objectId" of TapPropertiesHolder current, where the other bridges read them.
 */
public class TDSUser extends LCUser {

    public static TDSUser currentUser() {
        return getCurrentUser();
    }

    public static TDSUser getCurrentUser() {
        return getCurrentUser(TDSUser.class);
    }

    /**
     * Each call makes a new anonymous account.
     */
    public static Observable<TDSUser> logInAnonymously() {
        Map<String, Object> authData = new HashMap<>();
        authData.put("id", UUID.randomUUID().toString());
        return logInWithAuthData("anonymous", authData);
    }

    /**
     * Logs in, or signs up, the account that a sign-in platform vouches for; the user becomes
     * current.
     */
    public static Observable<TDSUser> logInWithAuthData(String platform, Map<String, Object> authData) {
        return logInWithAuthData(TDSUser.class, platform, authData).doOnNext(new Consumer<TDSUser>() {
            @Override
            public void accept(TDSUser user) {
                publish(user.getSessionToken(), user.getObjectId());
            }
        });
    }

    public static void logOut() {
        LCUser.logOut();
        publish(null, null);
    }

    private static void publish(String sessionToken, String objectId) {
        TapPropertiesHolder.INSTANCE.setProperty("sessionToken", sessionToken);
        TapPropertiesHolder.INSTANCE.setProperty("objectId", objectId);
    }
}
