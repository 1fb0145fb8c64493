/*
 * Gives apps a static friends API with no state of its own. Each call forwards its arguments
 * unchanged to the TDSFriendsCore singleton, or to the inherited TDSFriendCommon statics for
 * invitation links. Results and errors come back only through the callbacks those targets invoke.
 * The one method that returns a value, parseFriendInvitationLink, also records the parsed message
 * for share-link tracking.
 */
package com.tapsdk.friends;

import cn.leancloud.LCFriendshipRequest;

import com.tapsdk.friends.constants.Constants;
import com.tapsdk.friends.entities.TDSFriendInfo;
import com.tapsdk.friends.entities.TDSFriendLinkInfo;
import com.tapsdk.friends.entities.TDSFriendshipRequest;
import com.tapsdk.friends.entities.ThirdPartyFriendRequestConfig;
import com.tapsdk.friends.entities.ThirdPartyFriendResult;

import java.util.Map;

public class TDSFriends extends TDSFriendCommon {

    /**
     * Same as the overload below, but without a config map. Both delegate straight to
     * TDSFriendsCore.
     */
    public static void addFriend(String friendObjectId, Callback<Void> callback){
        TDSFriendsCore.getInstance().addFriend(friendObjectId, callback);
    }

    public static void addFriend(String friendObjectId, Map<String,Object> config, Callback<Void> callback){
        TDSFriendsCore.getInstance().addFriend(friendObjectId,config, callback);
    }

    public static void addFriendByShortCode(String shortCode, Map<String,Object> config,Callback<Void> callback){
        TDSFriendsCore.getInstance().addFriendByShortCode(shortCode,config,callback);
    }

    /**
     * Shares its arguments with queryFriendRequestList but lists TDSFriendshipRequest results
     * instead of raw LCFriendshipRequest objects.
     */
    public static void queryFriendRequestWithFriendStateList(int offset, int limit, int friendStatus, ListCallback<TDSFriendshipRequest> callback){
        TDSFriendsCore.getInstance().queryFriendRequestWithFriendStateList(offset,limit,friendStatus,callback);
    }

    /**
     * 查询好友申请列表
     * @param offset
     * @param limit
     * @param friendStatus
     * @param callback
     */
    public static void queryFriendRequestList(int offset, int limit, int friendStatus, ListCallback<LCFriendshipRequest> callback){
        // offset and limit page the results, and friendStatus filters them. All three pass through
        // without checks here.
        TDSFriendsCore.getInstance().queryFriendRequestList(offset,limit,friendStatus,callback);
    }

    public static void acceptFriendRequest(LCFriendshipRequest request, Callback<Void> callback){
        // Accept, decline and delete all go through handleFriendRequest, told apart only by the
        // FriendRequestAction. The variants without a config pass null.
        TDSFriendsCore.getInstance().handleFriendRequest(Constants.FriendRequestAction.ACCEPT, request, null, callback);
    }

    public static void acceptFriendRequest(LCFriendshipRequest request,Map<String,Object> config, Callback<Void> callback){
        TDSFriendsCore.getInstance().handleFriendRequest(Constants.FriendRequestAction.ACCEPT, request,config, callback);
    }

    public static void declineFriendRequest(LCFriendshipRequest request, Callback<Void> callback){
        TDSFriendsCore.getInstance().handleFriendRequest(Constants.FriendRequestAction.DECLINE, request,null,callback);
    }

    public static void deleteFriendRequest(LCFriendshipRequest request, Callback<Boolean> callback){
        // Unlike accept and decline, deletion reports through a Boolean callback, though it uses
        // the same handleFriendRequest entry point.
        TDSFriendsCore.getInstance().handleFriendRequest(Constants.FriendRequestAction.DELETE, request,null,callback);
    }

    public static void deleteFriend(String friendObjectId, Callback<Void> callback){
        TDSFriendsCore.getInstance().deleteFriend(friendObjectId,callback);
    }

    public static void queryFriendList(int offset, int limit, ListCallback<TDSFriendInfo> callback){
        TDSFriendsCore.getInstance().queryFriendList(offset,limit,callback);
    }

    public static void checkFriendship(String friendObjectId, Callback<Boolean> callback){
        TDSFriendsCore.getInstance().checkFriendship(friendObjectId,callback);
    }

    /**
     * 生成 好友邀请 的分享链接
     * @param callback
     */
    public static void generateFriendInvitationLink(Callback<String> callback){
        // Invitation links are built by TDSFriendCommon, not TDSFriendsCore, so they pass through
        // the shared link path.
        TDSFriendCommon.generateFriendInvitationLink(callback);
    }

    /**
     * 生成 好友邀请 的分享链接，可设置 分享内容、拓展数据
     * @param info
     * @param callback
     */
    public static void generateFriendInvitationLink(String info, Map<String,Object> config, Callback<String> callback){
        TDSFriendCommon.generateFriendInvitationLink(info,config,callback);
    }

    /**
     * 查询第三方好友列表
     * @param config
     * @param cursor
     * @param callback
     */
    public static void queryThirdPartyFriendList(ThirdPartyFriendRequestConfig config, String cursor, Callback<ThirdPartyFriendResult> callback){
        // The cursor carries the paging position between calls for third-party friend lists.
        TDSFriendsCore.getInstance().queryThirdPartyFriendList(config,cursor, callback);
    }

    /**
     * 处理好友邀请链接
     * @param message
     * @param callback
     */
    public static void handFriendInvitationLink(String message, Callback<Void> callback){
              // Takes the raw invitation message. Parsing and follow-up happen in
              // TDSFriendsCore.handInvitationLink.
              TDSFriendsCore.getInstance().handInvitationLink(message,callback);
    }

    /**
     * 拉黑用户
     * @param userObjectId
     * @param callback
     */
    public static void blockFriend(String userObjectId, Callback<Void> callback){
        TDSFriendsCore.getInstance().blockFriend(userObjectId,callback);
    }

    /**
     * 解除黑名单
     * @param userObjectId
     * @param callback
     */
    public static void unblockFriend(String userObjectId, Callback<Void> callback){
        TDSFriendsCore.getInstance().unblockFriend(userObjectId,callback);
    }

    /**
     * 查询黑名单
     * @param offset
     * @param limit
     * @param callback
     */
    public static void queryBlockList(int offset, int limit, ListCallback<TDSFriendInfo> callback){
        // Pages the block list with offset and limit, in the same way queryFriendList pages
        // friends.
        TDSFriendsCore.getInstance().queryBlockList(offset,limit,callback);
    }

    /**
     * 处理解析结果
     * @param shareMessage
     * @return TDSFriendLinkInfo
     */
    public static TDSFriendLinkInfo parseFriendInvitationLink(String shareMessage){
        TDSFriendLinkInfo friendLinkInfo = TDSFriendCommon.parseFriendInvitationLink(shareMessage);
        // Only a parse that yields link info is tracked. The raw message serves as the key, with
        // the link's identity and TYPE_SEND_FRIEND_REQUEST, and a null result returns without
        // tracking.
        if(friendLinkInfo != null) addTrackShareUri(shareMessage,friendLinkInfo.getIdentity(), Constants.TrackEvent.TYPE_SEND_FRIEND_REQUEST);
        return friendLinkInfo;
    }
}
