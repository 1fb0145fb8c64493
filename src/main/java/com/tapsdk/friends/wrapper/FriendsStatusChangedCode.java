/*
 * Gives each friends-status event a fixed number from 1 to 11: request received, accepted or
 * declined, friend online or offline, rich presence changed, friend added, connected,
 * disconnected, connection error, and share invitation.
 */
package com.tapsdk.friends.wrapper;

enum FriendsStatusChangedCode {
    ON_REQUEST_COMING(1),        //收到好友邀请

    ON_REQUEST_ACCEPT(2),        //成为好友

    ON_REQUEST_DECLINE(3),       //拒绝了邀请

    ON_FRIEND_ONLINE(4),         //好友上线

    ON_FRIEND_OFFLINE(5),        //好友下线

    ON_RICH_PRESENCE_CHANGED(6), //现场改变

    ON_FRIEND_ADD(7),            //交友请求成功

    ON_CONNECTED(8),             //连接成功

    ON_DISCONNECTED(9),          //连接断开

    ON_CONNECTED_ERROR(10),       //连接错误

    ON_SEND_FRIENDS_TO_SHARE(11);         //邀请


    /**
     * Each code is one more than ordinal(), so send this field, not ordinal(), wherever the
     * numbers leave this enum.
     */
    public int code;

    FriendsStatusChangedCode(int code){
        this.code = code;
    }
}
