package com.tapsdk.friends;

import cn.leancloud.LCFriendshipRequest;

import com.tapsdk.friends.constants.Constants;
import com.tapsdk.friends.entities.TDSFriendInfo;
import com.tapsdk.friends.entities.TDSFriendshipRequest;
import com.tapsdk.friends.entities.ThirdPartyFriendRequestConfig;
import com.tapsdk.friends.entities.ThirdPartyFriendResult;

import java.util.Map;

/**
 * The friend-request jobs behind TDSFriends. Not written yet: only the signatures TDSFriends calls,
 * so the module builds; the methods do nothing.
 */
public class TDSFriendsCore {
    private static final TDSFriendsCore INSTANCE = new TDSFriendsCore();

    public static TDSFriendsCore getInstance() {
        return INSTANCE;
    }

    public void addFriend(String friendObjectId, Callback<Void> callback) {
    }

    public void addFriend(String friendObjectId, Map<String, Object> config, Callback<Void> callback) {
    }

    public void addFriendByShortCode(String shortCode, Map<String, Object> config, Callback<Void> callback) {
    }

    public void queryFriendRequestWithFriendStateList(int offset, int limit, int status, ListCallback<TDSFriendshipRequest> callback) {
    }

    public void queryFriendRequestList(int offset, int limit, int status, ListCallback<LCFriendshipRequest> callback) {
    }

    public <T> void handleFriendRequest(Constants.FriendRequestAction action, LCFriendshipRequest request,
                                        Map<String, Object> attrs, Callback<T> callback) {
    }

    public void deleteFriend(String friendObjectId, Callback<Void> callback) {
    }

    public void queryFriendList(int offset, int limit, ListCallback<TDSFriendInfo> callback) {
    }

    public void checkFriendship(String friendObjectId, Callback<Boolean> callback) {
    }

    public void queryThirdPartyFriendList(ThirdPartyFriendRequestConfig config, String cursor, Callback<ThirdPartyFriendResult> callback) {
    }

    public void handInvitationLink(String link, Callback<Void> callback) {
    }

    public void blockFriend(String userObjectId, Callback<Void> callback) {
    }

    public void unblockFriend(String userObjectId, Callback<Void> callback) {
    }

    public void queryBlockList(int offset, int limit, ListCallback<TDSFriendInfo> callback) {
    }
}
