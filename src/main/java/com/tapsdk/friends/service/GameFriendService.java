/*
 * Wraps the server endpoints for friend relations. Paged list queries cover followees, mutual
 * friends, followers and blocked users; the actions are follow, unfollow, block and unblock. Every
 * public query passes a relation type to queryFriendDataList, which picks the endpoint, appends
 * paging and sort parameters, and turns the JSON reply into a FriendResult carrying the next page
 * token. Every action method routes through handleFriendRelation, which posts the target user id
 * and optional attributes to the endpoint for that action. Results reach the caller only through
 * the Callback.
 */
package com.tapsdk.friends.service;

import android.text.TextUtils;

import com.tapsdk.friends.Callback;
import com.tapsdk.friends.constants.Constants;
import com.tapsdk.friends.constants.ServerApi;
import com.tapsdk.friends.dao.FriendResultCache;
import com.tapsdk.friends.entities.FriendRequestConfig;
import com.tapsdk.friends.entities.FriendResult;
import com.tapsdk.friends.entities.HandleResult;
import com.tapsdk.friends.entities.NetResponse;
import com.tapsdk.friends.entities.TDSFriendInfo;
import com.tapsdk.friends.exceptions.TDSFriendError;
import com.tapsdk.friends.net.JsonWithHeadRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameFriendService {
    private static final String FIRST_PAGE = "first_page";
    private final FriendResultCache friendResultCache = FriendResultCache.getInstance();

    private GameFriendService() {
    }

    public static GameFriendService getInstance() {
        return Single.INSTANCE.service;
    }

    /**
     * Requires a non-null config and reports an invalid-parameter error otherwise. A null or empty
     * pageToken asks for the first page. To read the following page, pass back the token from the
     * previous FriendResult.
     */
    private void queryFriendDataList(final Constants.FriendType friendType, final FriendRequestConfig config, String pageToken, final Callback<FriendResult> resultFriendCB) {
        if (config == null) {
            if (resultFriendCB != null) {
                resultFriendCB.onFail(TDSFriendError.invalidParam("invalid platform"));
            }
            return;
        }
        // FRIEND, and any type not matched below, keeps the QUERY_FRIEND endpoint.
        String baseUrl = ServerApi.QUERY_FRIEND.url;
        switch (friendType) {
            case FOLLOW:
                baseUrl = ServerApi.QUERY_FOLLOW.url;
                break;
            case FAN:
                baseUrl = ServerApi.QUERY_FANS.url;
                break;
            case BLACK:
                baseUrl = ServerApi.QUERY_BLOCK.url;
                break;
            default:
                break;
        }
        StringBuilder strUrl = new StringBuilder(baseUrl);
        // Every parameter is appended with a leading '&', which assumes the base URL already
        // carries a query string.
        strUrl.append("&limit=").append(config.getPageSize());

        try {
            // The token is URL-encoded so that characters such as '=' or '&' in the opaque server
            // token cannot break the query. For example, "a=b" is sent as "a%3Db".
            if (pageToken != null && pageToken.length() > 0) {
                pageToken = URLEncoder.encode(pageToken, "utf-8");
                strUrl.append("&skip=").append(pageToken);
            }

            if (config.getSortCondition() != null) {
                String sortField = URLEncoder.encode(config.getSortCondition().getValue(), "utf-8");
                strUrl.append("&sort_field=").append(sortField);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String url = strUrl.toString();
        JsonWithHeadRequest request = new JsonWithHeadRequest(url, new JsonWithHeadRequest.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // 分页信息
                boolean isLastPage = response.optBoolean("isLastPage", false);
                // The next-page token stays null when the server marks the last page. A missing
                // isLastPage counts as "more pages". If nextSkip is then also missing, optString
                // yields "", which the next call treats as a first-page request.
                String nextPageToken = null;
                if (!isLastPage) {
                    //有下一页数据
                    nextPageToken = response.optString("nextSkip");
                }

                List<TDSFriendInfo> content = new ArrayList<>();
                JSONArray jsonArray = NetResponse.parseArrayResult(response);
                // A null or empty result array produces an empty list and still reports success.
                if (jsonArray != null && jsonArray.length() > 0) {
                    int length = jsonArray.length();
                    for (int i = 0; i < length; i++) {
                        TDSFriendInfo friendInfo = TDSFriendInfo.parseData(jsonArray.optJSONObject(i));
                        content.add(friendInfo);
                    }
                }

                FriendResult friendResult = new FriendResult(content, nextPageToken);
                if (resultFriendCB != null) {
                    resultFriendCB.onSuccess(friendResult);
                }
            }
        }, new JsonWithHeadRequest.ErrorListener() {
            @Override
            public void onErrorResponse(int code, String message) {
                if (resultFriendCB != null) {
                    resultFriendCB.onFail(TDSFriendError.createError(code, message));
                }
            }
        });
        request.execute();
    }

    /**
     * 获取关注列表
     *
     * @param config     查询配置
     * @param pageToken  分页key
     * @param callback  结果
     */
    public void queryFolloweeList(FriendRequestConfig config, String pageToken, Callback<FriendResult> callback) {
        queryFriendDataList(Constants.FriendType.FOLLOW, config, pageToken, callback);
    }


    /**
     * 获取好友列表
     *
     * @param config     查询配置
     * @param pageToken  分页key
     * @param callback  结果
     */
    public void queryMutualFriendList(FriendRequestConfig config, String pageToken, Callback<FriendResult> callback) {
        queryFriendDataList(Constants.FriendType.FRIEND, config, pageToken, callback);
    }


    /**
     * 获取粉丝列表
     *
     * @param config     查询配置
     * @param pageToken  分页key
     * @param callback  结果
     */
    public void queryFollowerList(FriendRequestConfig config, String pageToken, Callback<FriendResult> callback) {
        queryFriendDataList(Constants.FriendType.FAN, config, pageToken, callback);
    }

    /**
     * 获取黑名单列表
     *
     * @param config     查询配置
     * @param pageToken  分页key
     * @param callback  结果
     */
    public void queryBlockList(FriendRequestConfig config, String pageToken, Callback<FriendResult> callback) {
        queryFriendDataList(Constants.FriendType.BLACK, config, pageToken, callback);
    }

    /**
     * 处理用户社交关系
     * @param actionType 类型 关注，取消关注，黑名单，取消黑名单
     * @param userId 用户id
     * @param attrs follow的attributes
     * @param callback 回调
     */
    public void handleFriendRelation(final Constants.FriendAction actionType, String userId, Map<String, Object> attrs, final Callback<HandleResult> callback) {
        // The try block covers building the JSON body and creating the request. Any exception
        // thrown there reaches the callback as a TDSFriendError instead of propagating. That
        // includes the NullPointerException a switch on a null actionType throws.
        try {
            // A null or empty userId fails at once, and no request is sent.
            if (TextUtils.isEmpty(userId)) {
                if (callback != null) {
                    callback.onFail(TDSFriendError.invalidParam(userId));
                }
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("objectId", userId);
            if (attrs != null) {
                jsonObject.put("attributes", new JSONObject(attrs));
            }
            // FOLLOW keeps this default URL. The switch has no default branch, so an action not
            // listed below would also post to the follow endpoint.
            String url = ServerApi.FOLLOW.url;
            switch (actionType) {
                case FOLLOW:
                    break;
                case UNFOLLOW:
                    url = ServerApi.UNFOLLOW.url;
                    break;
                case BLOCK:
                    url = ServerApi.BLOCK.url;
                    break;
                case UNBLOCK:
                    url = ServerApi.UNBLOCK.url;
                    break;
            }
            JsonWithHeadRequest request = new JsonWithHeadRequest(url, jsonObject, new JsonWithHeadRequest.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (callback != null) {
                        // optInt and optString fall back to 0 and "" when syncCode or message are
                        // absent from the reply.
                        callback.onSuccess(new HandleResult(response.optInt("syncCode"), response.optString("message")));
                    }
                }
            }, new JsonWithHeadRequest.ErrorListener() {
                @Override
                public void onErrorResponse(int code, String message) {
                    if (callback != null) {
                        callback.onFail(TDSFriendError.createError(code, message));
                    }
                }
            });
            request.execute();
        } catch (Exception e) {
            if (callback != null) {
                callback.onFail(TDSFriendError.throwError(e));
            }
        }
    }

    /**
     * 拉黑好友
     *
     * @param userId 用户id
     * @param callback 回调
     */
    public void blockUser(String userId, Callback<HandleResult> callback) {
        handleFriendRelation(Constants.FriendAction.BLOCK, userId, null, callback);
    }

    /**
     * 取消拉黑好友
     *
     * @param userId 用户id
     * @param callback 回调
     */
    public void unblockUser(String userId, Callback<HandleResult> callback) {
        handleFriendRelation(Constants.FriendAction.UNBLOCK, userId, null, callback);
    }

    /**
     * 用户关注
     *
     * @param userId 用户id
     * @param attrs follow的attributes
     * @param callback 回调
     */
    public void followUser(String userId, Map<String, Object> attrs, Callback<HandleResult> callback) {
        handleFriendRelation(Constants.FriendAction.FOLLOW, userId, attrs, callback);
    }

    /**
     * 用户取消关注
     *
     * @param userId 用户id
     * @param callback 回调
     */
    public void unfollowUser(String userId, Callback<HandleResult> callback) {
        handleFriendRelation(Constants.FriendAction.UNFOLLOW, userId, null, callback);
    }

    /**
     * Holder enum: the single service instance is created when the enum is first used. The private
     * constructor keeps other code from making more instances.
     */
    private enum Single {
        INSTANCE;
        GameFriendService service = new GameFriendService();
    }
}
