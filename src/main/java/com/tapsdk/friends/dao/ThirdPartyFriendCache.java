/*
 * Caches pages of third-party friend lists per login session in a 20-entry LruCache shared through
 * an enum-held instance. putData adopts the current user's session token on the first store and
 * clears every entry when it later sees a different token. getFriendList misses until some put has
 * recorded a session. It also clears and misses when the current user's token no longer matches,
 * so pages from one login never reach another.
 */
package com.tapsdk.friends.dao;

import android.text.TextUtils;
import android.util.LruCache;

import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.friends.constants.Constants;
import com.tapsdk.friends.entities.ThirdPartyFriendRequestConfig;
import com.tapsdk.friends.entities.ThirdPartyFriendResult;
import com.tapsdk.friends.utils.LogUtil;

/**
 * 第三方好友缓存
 */
public class ThirdPartyFriendCache {

    /**
     * Capacity is counted in entries, so a 21st key evicts the least recently used page.
     */
    private final LruCache<String, ThirdPartyFriendResult> friendListCache = new LruCache<>(20);

    /**
     * This is the session token the cached pages belong to, written only by putData. Null or empty
     * means nothing has been stored yet.
     */
    private static volatile String currentSession;

    enum Single {

        instance;

        ThirdPartyFriendCache cache = new ThirdPartyFriendCache();

    }

    private ThirdPartyFriendCache() {
    }

    public ThirdPartyFriendResult getFriendList(ThirdPartyFriendRequestConfig requestConfig,
                                           String skipKey,
                                           Constants.FriendType type) {

        // putData never stores under an empty skip key, so such a lookup could never hit anyway.
        if (requestConfig == null || TextUtils.isEmpty(skipKey)) {
            return null;
        }

        // Before the first successful put there is no session to compare against, so the lookup is
        // a miss.
        if (currentSession == null || currentSession.length() <= 0) {
            return null;
        }

        TDSUser currentUser = TDSUser.getCurrentUser();
        // A logged-out user gives a null token, and equals(null) is false, so logging out also
        // clears the cache.
        String newSession = currentUser == null ? null : currentUser.getSessionToken();

        // currentSession keeps its old value here. For example, after a store under token A and a
        // switch to B, every get evicts and misses until a put sees A≠B, clears the cache and
        // records B.
        if (!currentSession.equals(newSession)) {
            LogUtil.logd(" thirdPartyFriend cache session change so clear");
            friendListCache.evictAll();
            return null;
        }

        String cacheKey = getCacheKey(requestConfig, skipKey, type);
        // One lookup feeds both the log and the return.
        ThirdPartyFriendResult thirdPartyFriendResult= friendListCache.get(cacheKey);
        if(thirdPartyFriendResult != null){
            LogUtil.logd("get cache "
                    + "platform = " + requestConfig.getPlatform()
                    + " cacheKey = " + cacheKey
                    + " dataSize = " + thirdPartyFriendResult.getFriendList().size()
                    + " nextCursor = " + thirdPartyFriendResult.getCursor());
        }
        return thirdPartyFriendResult;
    }

    public void putData(ThirdPartyFriendRequestConfig requestConfig,
                        String skipKey,
                        Constants.FriendType type,
                        ThirdPartyFriendResult result) {

        // Without a config or a user, the result is silently not cached.
        if (requestConfig == null || TDSUser.getCurrentUser() == null) {
            return;
        }

        // Nothing is stored without a platform, a skip key and a result.
        if (TextUtils.isEmpty(requestConfig.getPlatform())
                || TextUtils.isEmpty(skipKey) || result == null) {
            return;
        }

        String newSession = TDSUser.getCurrentUser().getSessionToken();
        // An empty token is never recorded, so entries are only ever tied to a real session.
        if (TextUtils.isEmpty(newSession)) {
            return;
        }

        // The first store adopts the current token, and a changed token evicts all pages before
        // the new page goes in.
        if (currentSession == null || currentSession.length() <= 0) {
            currentSession = newSession;
        } else if (!currentSession.equals(newSession)) {
            friendListCache.evictAll();
            currentSession = newSession;
            LogUtil.logd(" thirdPartyFriend cache session change so clear");
        }

        String cacheKey = getCacheKey(requestConfig, skipKey, type);
        // Putting under an existing key replaces that page, and a new key may evict the least
        // recently used one.
        friendListCache.put(cacheKey, result);

        LogUtil.logd("put cache "
                + "platform = " + requestConfig.getPlatform()
                + " cacheKey = " + cacheKey
                + " dataSize = " + result.getFriendList().size()
                + " nextCursor = " + result.getCursor());

    }

    public void clearCache() {
        friendListCache.evictAll();
    }

    /**
     * The key is platform_skipKey_pageSize_sortValue_typeValue. Putting the platform first keeps
     * the same skip key on different platforms in separate entries.
     */
    private String getCacheKey(ThirdPartyFriendRequestConfig requestConfig,
                               String skipKey,
                               Constants.FriendType type) {

        // A null sort condition adds an empty segment instead of throwing. For example, platform
        // p, skip key k, page size 20, no sort and FOLLOW give "p_k_20__follow".
        return new StringBuilder()
                .append(requestConfig.getPlatform())
                .append("_")
                .append(skipKey)
                .append("_")
                .append(requestConfig.getPageSize())
                .append("_")
                .append(requestConfig.getSortCondition() == null ? "" : requestConfig.getSortCondition().getValue())
                .append("_")
                .append(type.value)
                .toString();

    }

    /**
     * Returns the single instance created by the enum holder, shared by all callers.
     */
    public static ThirdPartyFriendCache getInstance() {
        return Single.instance.cache;
    }

}
