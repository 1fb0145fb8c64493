/*
 * Fetches pages of a third-party platform's friends, followees, followers or blocked users, and
 * follows, unfollows, blocks or unblocks a TapTap user, through requests built from ServerApi
 * URLs. The four list methods and the four relation methods are thin wrappers that pass a type or
 * an action to one private worker each. List pages are cached in ThirdPartyFriendCache under a key
 * built from config, page and type. Under CACHE_ELSE_NETWORK a cached page is returned without any
 * request. Every page fetched from the network is written to the cache, whatever the policy.
 */
package com.tapsdk.friends.service;

import android.text.TextUtils;

import com.tapsdk.friends.Callback;
import com.tapsdk.friends.constants.Constants;
import com.tapsdk.friends.constants.ServerApi;
import com.tapsdk.friends.dao.ThirdPartyFriendCache;
import com.tapsdk.friends.entities.CachePolicy;
import com.tapsdk.friends.entities.NetResponse;
import com.tapsdk.friends.entities.SortCondition;
import com.tapsdk.friends.entities.ThirdPartyFriend;
import com.tapsdk.friends.entities.ThirdPartyFriendRequestConfig;
import com.tapsdk.friends.entities.ThirdPartyFriendResult;
import com.tapsdk.friends.exceptions.TDSFriendError;
import com.tapsdk.friends.net.JsonWithHeadRequest;
import com.tapsdk.friends.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyFriendService {

    private final ThirdPartyFriendCache thirdPartyFriendCache;
    /**
     * Prefix of the cache key for the first page, which has no skip value from the server.
     */
    private final static String FIRST_PAGE = "first_page";


    enum Single {
        INSTANCE;

        ThirdPartyFriendService service = new ThirdPartyFriendService();
    }

    private ThirdPartyFriendService() {
        thirdPartyFriendCache = ThirdPartyFriendCache.getInstance();
    }

    public static ThirdPartyFriendService getInstance() {
        return Single.INSTANCE.service;
    }

    private void queryThirdPartyFriendDataList(Constants.FriendType friendType, ThirdPartyFriendRequestConfig config,
                                               String skip, Callback<ThirdPartyFriendResult> callback) {

        // A null config or an empty platform fails before any cache or network access.
        if (config == null || TextUtils.isEmpty(config.getPlatform())) {
            if (callback != null) {
                callback.onFail(TDSFriendError.invalidParam("invalid platform"));
            }
            return;
        }

        String skipKey = skip;


        // First-page key joins prefix, page size and sort value, for example page size 20 and sort
        // value name give first_page20name, so pages of different sizes or sorts are cached
        // separately.
        if (skipKey == null || skipKey.length() == 0) {
            // A null sort condition uses the empty condition only for the key; the request then
            // leaves out sort_field.
            SortCondition usedSortCondition = config.getSortCondition() == null ? SortCondition.getEmptyCondition() : config.getSortCondition();
            skipKey = FIRST_PAGE + config.getPageSize() + usedSortCondition.getValue();
        }

        ThirdPartyFriendResult cacheData = null;

        // Only CACHE_ELSE_NETWORK reads the cache; with any other policy cacheData stays null and
        // the network is used.
        if (config.getCachePolicy() == CachePolicy.CACHE_ELSE_NETWORK) {
            cacheData = thirdPartyFriendCache.getFriendList(config, skipKey, friendType);
        }

        if (cacheData != null) {
            LogUtil.logd("queryThird friend list use cache = true");
            if (callback != null) {
                callback.onSuccess(cacheData);
            }
            return;
        } else {
            LogUtil.logd("queryThird friend list use cache = false");
        }


        // FRIEND, and any type not listed below, uses the friend-list URL.
        String requestApi = ServerApi.QUERY_THIRD_PARTY_FRIEND.url;

        switch (friendType) {
            case FOLLOW:
                requestApi = ServerApi.QUERY_THIRD_PARTY_FOLLOW.url;
                break;
            case FAN:
                requestApi = ServerApi.QUERY_THIRD_PARTY_FANS.url;
                break;
            case BLACK:
                requestApi = ServerApi.QUERY_THIRD_PARTY_BLOCK.url;
                break;
        }


        // Parameters are appended right after the API string, so that string has to supply the
        // query separator.
        StringBuilder requestUrl = new StringBuilder(requestApi);
        requestUrl.append("platform=").append(config.getPlatform());
        requestUrl.append("&limit=").append(config.getPageSize());

        try {
            // Uses the raw skip, not skipKey, so the first page sends no skip parameter.
            if (skip != null && skip.length() > 0) {
                String tempSkip = URLEncoder.encode(skip, "utf-8");
                requestUrl.append("&skip=").append(tempSkip);
            }

            if (config.getSortCondition() != null) {
                String tempSortCondition = URLEncoder.encode(config.getSortCondition().getValue(), "utf-8");
                requestUrl.append("&sort_field=").append(tempSortCondition);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        // Effectively final copy, since skipKey is reassigned and the listener must capture the
        // key the page is cached under.
        String requestSkipKey = skipKey;
        JsonWithHeadRequest jsonWithHeadRequest = new JsonWithHeadRequest(requestUrl.toString(), new JsonWithHeadRequest.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                String newSkip = null;
                // nextSkip is kept only when the page is not the last; a null skip in the result
                // marks the end of the list.
                if (!jsonObject.optBoolean("isLastPage", false)) {
                    newSkip = jsonObject.optString("nextSkip");
                }

                List<ThirdPartyFriend> friendList = new ArrayList<>();
                // A missing or empty array gives an empty list, which is still cached and
                // returned.
                JSONArray friendArray = NetResponse.parseArrayResult(jsonObject);
                if (friendArray != null && friendArray.length() > 0) {
                    int length = friendArray.length();
                    for (int i = 0; i < length; i++) {
                        ThirdPartyFriend thirdPartyFriend = ThirdPartyFriend.parseData(friendArray.optJSONObject(i));
                        friendList.add(thirdPartyFriend);
                    }
                }


                ThirdPartyFriendResult thirdPartyFriendResult = new ThirdPartyFriendResult(friendList, newSkip);

                // Stored under the same key the cache lookup used, so a later CACHE_ELSE_NETWORK
                // call with the same config and skip finds this page.
                thirdPartyFriendCache.putData(config, requestSkipKey, friendType, thirdPartyFriendResult);

                if (callback != null) {
                    callback.onSuccess(thirdPartyFriendResult);
                }

            }
        }, new JsonWithHeadRequest.ErrorListener() {
            @Override
            public void onErrorResponse(int code, String error) {
                if (callback != null) {
                    callback.onFail(TDSFriendError.createError(code, error));
                }
            }
        });

        jsonWithHeadRequest.execute();

    }

    public void queryThirdPartyFriendList(ThirdPartyFriendRequestConfig config, String skip, Callback<ThirdPartyFriendResult> callback) {

        queryThirdPartyFriendDataList(Constants.FriendType.FRIEND, config, skip, callback);
    }

    public void queryThirdPartyFolloweeList(ThirdPartyFriendRequestConfig config, String skip, Callback<ThirdPartyFriendResult> callback) {
        queryThirdPartyFriendDataList(Constants.FriendType.FOLLOW, config, skip, callback);
    }

    public void queryThirdPartyFollowerList(ThirdPartyFriendRequestConfig config, String skip, Callback<ThirdPartyFriendResult> callback) {
        queryThirdPartyFriendDataList(Constants.FriendType.FAN, config, skip, callback);
    }


    public void queryThirdPartyBlockList(ThirdPartyFriendRequestConfig config, String skip, Callback<ThirdPartyFriendResult> callback) {
        queryThirdPartyFriendDataList(Constants.FriendType.BLACK, config, skip, callback);
    }


    /**
     * Sends a JSON body with platform taptap and the user's object id to the URL for the action;
     * success is reported with a null result.
     */
    private void handleTapRelation(Constants.FriendAction friendAction, String tapUserId, Callback<Void> callback) {

        // A null or empty user id fails at once, and no request is sent.
        if (TextUtils.isEmpty(tapUserId)) {
            if (callback != null) {
                callback.onFail(TDSFriendError.invalidParam(tapUserId));
            }
            return;
        }

        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("platform", "taptap");
            requestJson.put("objectId", tapUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An action not matched below keeps the follow URL.
        String requestUrl = ServerApi.FOLLOW_TAP.url;
        switch (friendAction) {
            case FOLLOW: {
                requestUrl = ServerApi.FOLLOW_TAP.url;
                break;
            }
            case UNFOLLOW: {
                requestUrl = ServerApi.UNFOLLOW_TAP.url;
                break;
            }
            case BLOCK: {
                requestUrl = ServerApi.BLOCK_TAP.url;
                break;
            }
            case UNBLOCK: {
                requestUrl = ServerApi.UNBLOCK_TAP.url;
                break;
            }
        }

        // The body-carrying request constructor is used here, while list queries put all their
        // parameters in the URL.
        new JsonWithHeadRequest(requestUrl, requestJson, new JsonWithHeadRequest.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        }, new JsonWithHeadRequest.ErrorListener() {
            @Override
            public void onErrorResponse(int code, String error) {
                if (callback != null) {
                    callback.onFail(TDSFriendError.createError(code, error));
                }
            }
        }).execute();
    }


    public void followTapUser(String tapUserId, Callback<Void> callback) {
        handleTapRelation(Constants.FriendAction.FOLLOW, tapUserId, callback);
    }

    public void unfollowTapUser(String tapUserId, Callback<Void> callback) {

        handleTapRelation(Constants.FriendAction.UNFOLLOW, tapUserId, callback);
    }

    public void blockTapUser(String tapUserId, Callback<Void> callback) {
        handleTapRelation(Constants.FriendAction.BLOCK, tapUserId, callback);
    }


    public void unblockTapUser(String tapUserId, Callback<Void> callback) {
        handleTapRelation(Constants.FriendAction.UNBLOCK, tapUserId, callback);
    }


}
