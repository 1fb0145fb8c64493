/*
 * Groups the friends module's fixed values: wire strings carried by enums, integer codes for
 * friend change events, payload keys, HTTP header names, SDK identity and common error codes. Each
 * enum stores its wire value in a field set by its constructor, and FriendRequestAction alone maps
 * an int back to a constant.
 */
package com.tapsdk.friends.constants;

public class Constants {

    public enum FriendAction {

        // 关注
        FOLLOW("follow"),

        // 取消关注
        UNFOLLOW("unfollow"),

        // 拉黑
        BLOCK("block"),

        // 解除拉黑
        UNBLOCK("unblock");

        /**
         * This field has no modifier, so only code in this package can read it, unlike the public
         * value fields of the other enums.
         */
        String value;

        FriendAction(String value) {
            this.value = value;
        }
    }

    /**
     * Event codes are grouped by range: request status 0–2, friend list 10–11, blacklist 15–16,
     * online state 20–21, rich presence 31, and channel state 100–102. The string keys name fields
     * in an event's data.
     */
    public static class FriendChangeEvent {

        public static final String USER_ID_KEY = "objectId";

        public static final String FRIEND_KEY = "friend";

        public static final String RICH_PRESENCE_KEY = "richPresence";

        public static final String REQUEST_KEY = "request";

        // 好友请求状态变更
        // 新申请
        public static final int FRIEND_REQUEST_NEW = 0;
        // 拒绝了请求
        public static final int FRIEND_REQUEST_DECLINE = 1;

        // 接受了请求
        public static final int FRIEND_REQUEST_ACCEPT = 2;

        // 好友列表变更
        // 添加
        public static final int FRIEND_ADD = 10;
        // 删除
        public static final int FRIEND_DELETE = 11;

        // 黑名单变更
        // 拉黑
        public static final int BLACK_ADD = 15;
        // 取消拉黑
        public static final int BLACK_DELETE = 16;

        // 用户状态变更
        // 上线
        public static final int ONLINE = 20;
        /**
         * This is the counterpart of ONLINE (20) in the online-state group.
         */
        public static final int OFFLINE = 21;

        // 富信息变更
        public static final int RICH_PRESENCE_CHANGE = 31;

        // 与通道链接建立
        public static final int CONNECTED = 100;

        // 通道连接错误
        public static final int CONNECT_ERROR = 101;

        // 通道连接断开
        public static final int DISCONNECTED = 102;



    }

    public static class Event {

        public static final int INVITATION = 130001;

    }

    public enum SortType {

        NONE("none"), ONLINE("online");

        public String value;

        SortType(String value) {
            this.value = value;
        }

    }

    /**
     * 用户追踪事件埋点类型
     */
    public enum TrackEvent {

        /**
         * 关注行为
         */
        TYPE_FOLLOW("follow"),
        /**
         * 加好友行为
         */
        TYPE_SEND_FRIEND_REQUEST("sendFriendRequest"),

        /**
         * 分享点击链接
         */
        NAME_FRIEND_SHARE_LINK_CLICK("tds/friendShareLinkClick"),

        /**
         * 关注
         */
        NAME_FOLLOW("tds/friendFollow"),

        /**
         * 加好友
         */
        NAME_SEND_FRIEND_REQUEST("tds/friendSendFriendRequest");

        /**
         * The constructor can assign value even though the field is declared below it, because
         * member order does not matter for instance fields.
         */
        TrackEvent(String action) {
            this.value = action;
        }

        public String value;
    }

    public static class ShareType {

        /**
         * 邀请
         */
        public static final String INVITE = "invitation";
    }

    public enum FriendRequestAction {

        /**
         * These ints are exactly the three cases that convertValue maps back.
         */
        DECLINE(0), ACCEPT(1), DELETE(2);

        public int value;

        FriendRequestAction(int value) {
            this.value = value;
        }

        /**
         * This is the inverse of value. For example, 1 gives ACCEPT, and any int outside 0–2, such
         * as 5, gives null, so callers must handle null.
         */
        public static FriendRequestAction convertValue(int value) {
            switch (value) {
                case 0: return DECLINE;
                case 1: return ACCEPT;
                case 2: return DELETE;
                default: return null;
            }
        }

    }

    /**
     * FAN's wire value is "fans", not "fan", so use value rather than the constant's name when
     * building requests or cache keys.
     */
    public enum FriendType {

        FRIEND("friend"),
        // 关注
        FOLLOW("follow"),
        // 粉丝
        FAN("fans"),
        // 黑名单
        BLACK("black");

        public String value;

        FriendType(String value) {
            this.value = value;
        }
    }

    /**
     * Header names attached to HTTP requests for the session, client id, client key and language.
     */
    public static class HttpHeadName {
        public static final String SESSION = "X-LC-Session";

        public static final String CLIENT = "X-LC-Id";

        public static final String CLIENT_KEY = "X-LC-Key";

        public static final String LANG = "lang";
    }

    public static class NetLimit {

        public static final int REQUEST_LIMIT_TIME = 30;

    }

    public static class SDK_INFO {
        public static final String SDK_NAME = "TDSFriendsSDK";

        public static final String SDK_VERSION = "3.7.0";

    }

    public static class COMMON_ERROR_CODE {

        /**
         * Common error
         */
        public static final int OTHER = 999;

        /**
         * Http call rate limited
         */
        public static final int RATE_LIMITED = 503;

        public static final int INVALID_PARAM = 9304;

        public static final int UNINITIALIZED = 9303; // Common SDK not initialized error

    }
}
