/*
 * Holds friend list pages in a 20-entry LruCache, reached through an enum-held single instance.
 * clearCache empties it, and getCacheKey builds an entry key from the request config's page size
 * and sort value, a skip key, and the friend type's wire value.
 */
package com.tapsdk.friends.dao;

import android.util.LruCache;

import com.tapsdk.friends.constants.Constants;
import com.tapsdk.friends.entities.FriendRequestConfig;
import com.tapsdk.friends.entities.FriendResult;

/**
 * 好友列表缓存
 */
public class FriendResultCache {

    /**
     * LruCache counts entries by default, so a 21st distinct key evicts the least recently used
     * page.
     */
    private final LruCache<String, FriendResult> friendListCache = new LruCache<>(20);

    private static volatile String currentSession;

    enum Single {

        instance;

        FriendResultCache cache = new FriendResultCache();

    }

    /**
     * The private constructor means only the Single enum creates the instance.
     */
    private FriendResultCache() {
    }

    /**
     * evictAll drops every cached page regardless of key.
     */
    public void clearCache() {
        friendListCache.evictAll();
    }

    /**
     * The key is skipKey_pageSize_sortValue_typeValue, e.g. a skip key, page size 20, a sort value
     * and type "fans" give "<skipKey>_20_<sort>_fans". A null requestConfig or sort condition
     * throws.
     */
    private String getCacheKey(FriendRequestConfig requestConfig,
                               String skipKey,
                               Constants.FriendType type) {

        return new StringBuilder()
                .append(skipKey)
                .append("_")
                .append(requestConfig.getPageSize())
                .append("_")
                .append(requestConfig.getSortCondition().getValue())
                .append("_")
                .append(type.value)
                .toString();

    }

    public static FriendResultCache getInstance() {
        return Single.instance.cache;
    }

}
