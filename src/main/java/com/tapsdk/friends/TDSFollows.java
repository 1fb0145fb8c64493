package com.tapsdk.friends;

import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.friends.constants.Constants;
import com.tapsdk.friends.entities.FriendRequestConfig;
import com.tapsdk.friends.entities.FriendResult;
import com.tapsdk.friends.entities.HandleResult;
import com.tapsdk.friends.entities.TDSFriendLinkInfo;
import com.tapsdk.friends.entities.ThirdPartyFriendRequestConfig;
import com.tapsdk.friends.entities.ThirdPartyFriendResult;

import java.util.Map;

/**
 * 好友相关
 */
@SuppressWarnings("unused")
public class TDSFollows extends TDSFriendCommon {

    /**
     * 查询第三方平台互关列表
     *
     * @param config   查询配置
     * @param callback 回调
     */
    public static void queryThirdPartyMutualList(ThirdPartyFriendRequestConfig config, String pageToken, Callback<ThirdPartyFriendResult> callback) {
        // Every method in this class forwards to the TDSFollowsCore singleton. The config and
        // pageToken are passed through unchanged.
        TDSFollowsCore.getInstance().queryThirdPartyMutualList(config, pageToken, callback);
    }

    /**
     * 关注 TapTap 用户
     *
     * @param user     需要关注的人
     * @param callback 回调
     */
    public static void followTapUser(TDSUser user, Callback<Void> callback) {
        // The TapTap-user variants reply with Callback<Void>, while follow, unfollow, block and
        // unblock further down reply with HandleResult.
        TDSFollowsCore.getInstance().followTapUser(user, callback);
    }

    /**
     * 取消关注 TapTap 用户
     *
     * @param user     需要取消关注的人
     * @param callback 回调
     */
    public static void unfollowTapUser(TDSUser user, Callback<Void> callback) {
        TDSFollowsCore.getInstance().unfollowTapUser(user, callback);
    }

    /**
     * 拉黑 TapTap 用户
     *
     * @param user     需要拉黑的用户
     * @param callback 回调
     */
    public static void blockTapUser(TDSUser user, Callback<Void> callback) {
        TDSFollowsCore.getInstance().blockTapUser(user, callback);
    }

    /**
     * 取消拉黑 TapTap 用户
     *
     * @param user     需要取消拉黑的用户
     * @param callback 回调
     */
    public static void unblockTapUser(TDSUser user, Callback<Void> callback) {
        TDSFollowsCore.getInstance().unblockTapUser(user, callback);
    }

    /**
     * 关注 TapTap 用户
     *
     * @param tapUserId 需要关注的人的 objectId
     * @param callback  回调
     */
    public static void followTapUserById(String tapUserId, Callback<Void> callback) {
        // The ById variants call the same core method names as the TDSUser variants, passing the
        // objectId string instead.
        TDSFollowsCore.getInstance().followTapUser(tapUserId, callback);
    }

    /**
     * 取消关注 TapTap 用户
     *
     * @param tapUserId 需要取消关注的人的 objectId
     * @param callback  回调
     */
    public static void unfollowTapUserById(String tapUserId, Callback<Void> callback) {
        TDSFollowsCore.getInstance().unfollowTapUser(tapUserId, callback);
    }

    /**
     * 拉黑 TapTap 用户
     *
     * @param tapUserId 需要拉黑的用户的 objectId
     * @param callback  回调
     */
    public static void blockTapUserById(String tapUserId, Callback<Void> callback) {
        TDSFollowsCore.getInstance().blockTapUser(tapUserId, callback);
    }

    /**
     * 取消拉黑 TapTap 用户
     *
     * @param tapUserId 需要取消拉黑的用户的 objectId
     * @param callback  回调
     */
    public static void unblockTapUserById(String tapUserId, Callback<Void> callback) {
        TDSFollowsCore.getInstance().unblockTapUser(tapUserId, callback);
    }

    /**
     * 关注 TapTap 用户
     *
     * @param shortCode 需要关注的人的 shortCode
     * @param callback  回调
     */
    public static void followTapUserByShortCode(String shortCode, Callback<Void> callback) {
        // The ShortCode variants identify the target by its shortCode rather than by objectId or
        // TDSUser.
        TDSFollowsCore.getInstance().followTapUserByShortCode(shortCode, callback);
    }

    /**
     * 取消关注 TapTap 用户
     *
     * @param shortCode 需要取消关注的人的 shortCode
     * @param callback  回调
     */
    public static void unfollowTapUserByShortCode(String shortCode, Callback<Void> callback) {
        TDSFollowsCore.getInstance().unfollowTapUserByShortCode(shortCode, callback);
    }

    /**
     * 拉黑 TapTap 用户
     *
     * @param shortCode 需要拉黑的用户的 shortCode
     * @param callback  回调
     */
    public static void blockTapUserByShortCode(String shortCode, Callback<Void> callback) {
        TDSFollowsCore.getInstance().blockTapUserByShortCode(shortCode, callback);
    }

    /**
     * 取消拉黑 TapTap 用户
     *
     * @param shortCode 需要取消拉黑的用户的 shortCode
     * @param callback  回调
     */
    public static void unblockTapUserByShortCode(String shortCode, Callback<Void> callback) {
        TDSFollowsCore.getInstance().unblockTapUserByShortCode(shortCode, callback);
    }

    /**
     * 查询第三方用户关注的人
     *
     * @param config   查询配置
     * @param callback 回调
     */
    public static void queryThirdPartyFolloweeList(ThirdPartyFriendRequestConfig config, String pageToken, Callback<ThirdPartyFriendResult> callback) {
        // The third-party list queries take ThirdPartyFriendRequestConfig and return
        // ThirdPartyFriendResult instead of FriendResult.
        TDSFollowsCore.getInstance().queryThirdPartyFolloweeList(config, pageToken, callback);
    }

    /**
     * 查询第三方用户的粉丝列表
     *
     * @param config   查询配置
     * @param callback 回调
     */
    public static void queryThirdPartyFollowerList(ThirdPartyFriendRequestConfig config, String pageToken, Callback<ThirdPartyFriendResult> callback) {
        TDSFollowsCore.getInstance().queryThirdPartyFollowerList(config, pageToken, callback);
    }

    /**
     * 查询第三方用户的拉黑列表
     *
     * @param config   查询配置
     * @param callback 回调
     */
    public static void queryThirdPartyBlockList(ThirdPartyFriendRequestConfig config, String pageToken, Callback<ThirdPartyFriendResult> callback) {
        TDSFollowsCore.getInstance().queryThirdPartyBlockList(config, pageToken, callback);
    }

    /**
     * 关注用户
     *
     * @param userId        用户ID
     * @param callback      回调
     */
    public static void follow(String userId, Callback<HandleResult> callback) {
        // Passing null extras makes this the same as the three-argument follow with no additional
        // information.
        follow(userId, null, callback);
    }

    /**
     * 关注用户
     *
     * @param userId        用户ID
     * @param extras        附加信息
     * @param callback      回调
     */
    public static void follow(String userId
            , Map<String, Object> extras
            , Callback<HandleResult> callback) {
        TDSFollowsCore.getInstance()
                .followUser(userId, extras, callback);
    }

    /**
     * 取消关注
     *
     * @param userId     用户ID
     * @param callback   回调
     */
    public static void unfollow(String userId, Callback<HandleResult> callback) {
        TDSFollowsCore.getInstance().unfollowUser(userId, callback);
    }

    /**
     * 关注用户
     *
     * @param shortCode     用户 shortCode
     * @param callback      回调
     */
    public static void followByShortCode(String shortCode, Callback<HandleResult> callback) {
        // Null extras are passed here too, matching the two-argument follow.
        TDSFollowsCore.getInstance().followUserByShortCode(shortCode, null, callback);
    }

    /**
     * 关注用户
     *
     * @param shortCode     用户 shortCode
     * @param extras        附加信息
     * @param callback      回调
     */
    public static void followByShortCode(String shortCode, Map<String, Object> extras, Callback<HandleResult> callback) {
        TDSFollowsCore.getInstance().followUserByShortCode(shortCode, extras, callback);
    }

    /**
     * 取消关注
     *
     * @param shortCode  用户 shortCode
     * @param callback   回调
     */
    public static void unfollowByShortCode(String shortCode, Callback<HandleResult> callback) {
        TDSFollowsCore.getInstance().unfollowUserByShortCode(shortCode, callback);
    }

    /**
     * 查询关注列表
     *
     * @param config 查询配置
     * @param callback   回调
     */
    public static void queryFolloweeList(FriendRequestConfig config, String pageToken, Callback<FriendResult> callback) {
        // The plain list queries take FriendRequestConfig and return FriendResult, paged by
        // pageToken.
        TDSFollowsCore.getInstance().queryFolloweeList(config, pageToken, callback);
    }

    /**
     * 查询粉丝列表
     *
     * @param config 查询配置
     * @param callback   回调
     */
    public static void queryFollowerList(FriendRequestConfig config, String pageToken, Callback<FriendResult> callback) {
        TDSFollowsCore.getInstance().queryFollowerList(config, pageToken, callback);
    }

    /**
     * 查询互关列表
     *
     * @param config 查询配置
     * @param callback   回调
     */
    public static void queryMutualList(FriendRequestConfig config, String pageToken, Callback<FriendResult> callback) {
        // The mutual list maps to queryMutualFriendList on the core.
        TDSFollowsCore.getInstance().queryMutualFriendList(config, pageToken, callback);
    }

    /**
     * 生成好友邀请链接
     */
    public static void generateFriendInvitationLink(Callback<String> callback) {
        // Invitation links are generated by the base class TDSFriendCommon, not by TDSFollowsCore.
        TDSFriendCommon.generateFriendInvitationLink(callback);
    }

    /**
     * 生成好友邀请链接
     *
     * @param identity 标识符
     * @param extras   附加字段
     */
    public static void generateFriendInvitationLink(String identity
            , Map<String, Object> extras
            , Callback<String> callback) {
        TDSFriendCommon.generateFriendInvitationLink(identity, extras, callback);
    }

    /**
     * 处理好友邀请链接
     */
    public static void handleFriendInvitationLink(String invitationLink, Callback<HandleResult> callback) {
        // Handling goes to the core's handInvitationLink, which delivers a HandleResult.
        TDSFollowsCore.getInstance().handInvitationLink(invitationLink, callback);
    }

    /**
     * 设置拉黑用户
     * @param userId 用户 ID
     * @param callback 回调
     */
    public static void block(String userId, Callback<HandleResult> callback) {
        TDSFollowsCore.getInstance().blockUser(userId, callback);
    }

    /**
     * 设置拉黑用户
     * @param shortCode 用户 shortCode
     * @param callback 回调
     */
    public static void blockByShortCode(String shortCode, Callback<HandleResult> callback) {
        TDSFollowsCore.getInstance().blockUserByShortCode(shortCode, callback);
    }

    /**
     * 取消设置拉黑用户
     * @param userId 用户 ID
     * @param callback 回调
     */
    public static void unblock(String userId, Callback<HandleResult> callback) {
        TDSFollowsCore.getInstance().unblockUser(userId, callback);
    }

    /**
     * 取消设置拉黑用户
     * @param shortCode 用户 shortCode
     * @param callback 回调
     */
    public static void unblockByShortCode(String shortCode, Callback<HandleResult> callback) {
        TDSFollowsCore.getInstance().unblockUserByShortCode(shortCode, callback);
    }

    /**
     * 查询已拉黑的用户列表
     */
    public static void queryBlockList(FriendRequestConfig config, String pageToken, Callback<FriendResult> callback) {
        TDSFollowsCore.getInstance().queryBlockList(config, pageToken, callback);
    }

    /**
     * 解析TDS好友邀请链接
     *
     * @param link 邀请链接
     * @return 邀请链接的信息
     */
    public static TDSFriendLinkInfo parseFriendInvitationLink(String link) {
        // Tracking runs only for a link that parsed. A null result is returned as is, and no share
        // event is recorded.
        TDSFriendLinkInfo info = TDSFriendCommon.parseFriendInvitationLink(link);
        if (info != null) {
            // The share is tagged with TYPE_FOLLOW, together with the original link and its
            // identity.
            addTrackShareUri(link, info.getIdentity(), Constants.TrackEvent.TYPE_FOLLOW);
        }
        return info;
    }

}
