package com.tapsdk.friends.entities;

import java.util.List;

/**
 * One page of third-party friends; the cursor is null on the last page.
 */
public class ThirdPartyFriendResult {
    private final List<ThirdPartyFriend> friendList;
    private final String cursor;

    public ThirdPartyFriendResult(List<ThirdPartyFriend> friendList, String cursor) {
        this.friendList = friendList;
        this.cursor = cursor;
    }

    public List<ThirdPartyFriend> getFriendList() {
        return friendList;
    }

    public String getCursor() {
        return cursor;
    }
}
