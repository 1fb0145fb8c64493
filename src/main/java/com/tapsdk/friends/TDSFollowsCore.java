package com.tapsdk.friends;

import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.friends.entities.FriendRequestConfig;
import com.tapsdk.friends.entities.FriendResult;
import com.tapsdk.friends.entities.HandleResult;
import com.tapsdk.friends.entities.ThirdPartyFriendRequestConfig;
import com.tapsdk.friends.entities.ThirdPartyFriendResult;

import java.util.Map;

/**
 * The follow jobs behind TDSFollows. Not written yet: only the signatures TDSFollows calls, so the
 * module builds; the methods do nothing.
 */
public class TDSFollowsCore {
    private static final TDSFollowsCore INSTANCE = new TDSFollowsCore();

    public static TDSFollowsCore getInstance() {
        return INSTANCE;
    }

    public void followUser(String userId, Map<String, Object> extras, Callback<HandleResult> callback) {
    }

    public void unfollowUser(String userId, Callback<HandleResult> callback) {
    }

    public void blockUser(String userId, Callback<HandleResult> callback) {
    }

    public void unblockUser(String userId, Callback<HandleResult> callback) {
    }

    public void followUserByShortCode(String shortCode, Map<String, Object> extras, Callback<HandleResult> callback) {
    }

    public void unfollowUserByShortCode(String shortCode, Callback<HandleResult> callback) {
    }

    public void blockUserByShortCode(String shortCode, Callback<HandleResult> callback) {
    }

    public void unblockUserByShortCode(String shortCode, Callback<HandleResult> callback) {
    }

    public void queryFolloweeList(FriendRequestConfig config, String pageToken, Callback<FriendResult> callback) {
    }

    public void queryFollowerList(FriendRequestConfig config, String pageToken, Callback<FriendResult> callback) {
    }

    public void queryMutualFriendList(FriendRequestConfig config, String pageToken, Callback<FriendResult> callback) {
    }

    public void queryBlockList(FriendRequestConfig config, String pageToken, Callback<FriendResult> callback) {
    }

    public void followTapUser(TDSUser user, Callback<Void> callback) {
    }

    public void unfollowTapUser(TDSUser user, Callback<Void> callback) {
    }

    public void blockTapUser(TDSUser user, Callback<Void> callback) {
    }

    public void unblockTapUser(TDSUser user, Callback<Void> callback) {
    }

    public void followTapUser(String userId, Callback<Void> callback) {
    }

    public void unfollowTapUser(String userId, Callback<Void> callback) {
    }

    public void blockTapUser(String userId, Callback<Void> callback) {
    }

    public void unblockTapUser(String userId, Callback<Void> callback) {
    }

    public void followTapUserByShortCode(String shortCode, Callback<Void> callback) {
    }

    public void unfollowTapUserByShortCode(String shortCode, Callback<Void> callback) {
    }

    public void blockTapUserByShortCode(String shortCode, Callback<Void> callback) {
    }

    public void unblockTapUserByShortCode(String shortCode, Callback<Void> callback) {
    }

    public void queryThirdPartyMutualList(ThirdPartyFriendRequestConfig config, String pageToken, Callback<ThirdPartyFriendResult> callback) {
    }

    public void queryThirdPartyFolloweeList(ThirdPartyFriendRequestConfig config, String pageToken, Callback<ThirdPartyFriendResult> callback) {
    }

    public void queryThirdPartyFollowerList(ThirdPartyFriendRequestConfig config, String pageToken, Callback<ThirdPartyFriendResult> callback) {
    }

    public void queryThirdPartyBlockList(ThirdPartyFriendRequestConfig config, String pageToken, Callback<ThirdPartyFriendResult> callback) {
    }

    public void handInvitationLink(String link, Callback<HandleResult> callback) {
    }
}
