/*
 * Lists the friends service endpoints as URL fragments, each held in the url field. BASE_URL is a
 * host suffix that starts with a dot, so a prefix has to come before it. The other entries are
 * paths appended after a host. Paths that end in "?" expect query parameters to follow, and
 * QUERY_RICH ends in "ids=", so the ids go directly after it. Third-party endpoints sit under v1
 * thirdparty, while the service's own lists and actions use v2.
 */
package com.tapsdk.friends.constants;

public enum ServerApi {

    /**
     * 请求基础路径
     */
    BASE_URL(".cloud.tds1.tapapis.cn"),
    /**
     * 富状态配置
     */
    RICH_CONFIG("/friend/v1/rich-presence/config"),

    /**
     * 设置状态
     */
    SET_RICH("/friend/v1/rich-presence/users/me"),

    /**
     * 查询状态
     */
    QUERY_RICH("/friend/v1/rich-presence/users?ids="),

    /**
     * 关注第三方好友
     */
    FOLLOW_TAP("/friend/v1/thirdparty/follow"),

    /**
     * 取消关注第三方好友
     */
    UNFOLLOW_TAP("/friend/v1/thirdparty/unfollow"),

    /**
     * 拉黑第三方好友
     */
    BLOCK_TAP("/friend/v1/thirdparty/block"),

    /**
     * 取消拉黑第三方好友
     */
    UNBLOCK_TAP("/friend/v1/thirdparty/unblock"),

    /**
     * 第三方好友列表
     */
    QUERY_THIRD_PARTY_FRIEND("/friend/v1/thirdparty/mutual-list?"),

    /**
     * 第三方关注列表
     */
    QUERY_THIRD_PARTY_FOLLOW("/friend/v1/thirdparty/follow-list?"),
    /**
     * 第三方粉丝列表
     */
    QUERY_THIRD_PARTY_FANS("/friend/v1/thirdparty/fans-list?"),

    /**
     * 第三方黑名单列表
     */
    QUERY_THIRD_PARTY_BLOCK("/friend/v1/thirdparty/block-list?"),

    /**
     * 服务端关注列表
     */
    QUERY_FOLLOW("/friend/v2/follow-list?"),

    /**
     * 服务端粉丝列表
     */
    QUERY_FANS("/friend/v2/fans-list?"),

    /**
     * 服务端黑名单列表
     */
    QUERY_BLOCK("/friend/v2/block-list?"),

    /**
     * 服务端好友列表
     */
    QUERY_FRIEND("/friend/v2/mutual-list?"),

    /**
     * 服务端拉黑
     */
    BLOCK("/friend/v2/block"),

    /**
     * 服务端取消拉黑
     */
    UNBLOCK("/friend/v2/unblock"),

    /**
     * 服务端关注
     */
    FOLLOW("/friend/v2/follow"),

    /**
     * 服务端取消关注
     */
    UNFOLLOW("/friend/v2/unfollow"),

    /**
     * 事件埋点
     */
    TRACK_EVENT("/friend/v1/monitor/logging"),
    /**
     * This semicolon ends the constant list after the trailing comma, so the field and constructor
     * can follow.
     */
    ;

    public String url;

    ServerApi(String url) {
        this.url = url;
    }

}
