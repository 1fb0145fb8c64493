/*
 * Declares the friends operations exposed over the TDS bridge: rich presence, invitation links,
 * online state, friend lists and requests, blocking, follow relations and third-party lists. Each
 * method carries a bridge name in @BridgeMethod and each argument a name in @BridgeParam, while
 * BridgeCallback and Activity parameters are left unannotated. Most methods return their results
 * through the callback; setShareLink, offline, removeFriendsStatusListener and friendsToast take
 * no callback, so callers get nothing back. Paging comes in two styles: from/limit offsets for
 * friend lists and requests, and pageSize plus a cursor string for follow and third-party lists.
 */
package com.tapsdk.friends.wrapper;

import android.app.Activity;

import com.tds.common.bridge.BridgeCallback;
import com.tds.common.bridge.IBridgeService;
import com.tds.common.bridge.annotation.BridgeMethod;
import com.tds.common.bridge.annotation.BridgeParam;
import com.tds.common.bridge.annotation.BridgeService;

/**
 * Service-level bridge name; it equals the Java interface name, unlike several of the method names
 * below.
 */
@BridgeService("TDSFriendsService")
public interface TDSFriendsService extends IBridgeService {

    /**
     * Rich presence arrives as one string argument.
     */
    @BridgeMethod("saveRichPresence")
    void saveRichPresence(@BridgeParam("richPresence") String richPresence, BridgeCallback callback);

    /**
     * arrayClz names String as the element type of richPresenceKeys, the only array argument in
     * this interface.
     */
    @BridgeMethod("clearRichPresence")
    void clearRichPresence(@BridgeParam(arrayClz = String.class, value = "richPresenceKeys") String[] keys, BridgeCallback callback);

    /**
     * The extra query parameters arrive as one queries string, not as a map, together with the
     * role name.
     */
    @BridgeMethod("generateFriendInvitationLink")
    void generateFriendInvitationLink(@BridgeParam("roleName") String roleName, @BridgeParam("queries") String queries, BridgeCallback callback);

    /**
     * The parse, handle and follow-handle link methods all take the full link text under the
     * argument name uri.
     */
    @BridgeMethod("parseFriendInvitationLink")
    void parseFriendInvitationLink(@BridgeParam("uri") String uri, BridgeCallback callback);

    @BridgeMethod("handFriendInvitationLink")
    void handFriendInvitationLink(@BridgeParam("uri") String uri, BridgeCallback callback);

    /**
     * The bridge name handlerFollowInvitationLink differs from the Java name
     * handFollowInvitationLink, so callers across the bridge must use the annotation string.
     */
    @BridgeMethod("handlerFollowInvitationLink")
    void handFollowInvitationLink(@BridgeParam("uri") String uri, BridgeCallback callback);

    /**
     * There is no callback, so setting the link gives no acknowledgement.
     */
    @BridgeMethod("setShareLink")
    void setShareLink(@BridgeParam("link") String link);

    /**
     * Going online reports through its callback, while offline below takes none.
     */
    @BridgeMethod("online")
    void online(BridgeCallback callback);

    @BridgeMethod("offline")
    void offline();

    /**
     * Offset paging with from and limit, unlike the cursor-based follow lists.
     */
    @BridgeMethod("queryFriendsList")
    void queryFriendsList(@BridgeParam("from") int from,
                          @BridgeParam("limit") int limit,
                          BridgeCallback callback);

    /**
     * Search by nickname takes no paging arguments.
     */
    @BridgeMethod("queryFriendsByNickName")
    void queryFriendsByNickName(@BridgeParam("nickName") String nickName,
                                BridgeCallback callback);

    /**
     * The short-code and object-id forms both take an attrs string; only the identifier differs.
     */
    @BridgeMethod("addFriendByShortCode")
    void addFriendByShortCode(@BridgeParam("shortCode") String shortCode,
                              @BridgeParam("attrs") String attrs,
                              BridgeCallback callback);

    @BridgeMethod("addFriendByObjectId")
    void addFriendByObjectId(@BridgeParam("objectId") String objectId,
                             @BridgeParam("attrs") String attrs,
                             BridgeCallback callback);

    /**
     * The bridge name is deleteFriendsRequest, with an s, while the Java method is
     * deleteFriendRequest.
     */
    @BridgeMethod("deleteFriendsRequest")
    void deleteFriendRequest(@BridgeParam("requestObjectId") String requestObjectId,
                             BridgeCallback callback);

    /**
     * Accepting carries an attrs string, but declining below does not.
     */
    @BridgeMethod("acceptFriendRequest")
    void acceptFriendRequest(@BridgeParam("requestObjectId") String requestObjectId,
                             @BridgeParam("attrs") String attrs,
                             BridgeCallback callback);

    @BridgeMethod("declineFriendRequest")
    void declineFriendRequest(@BridgeParam("requestObjectId") String requestObjectId,
                              BridgeCallback callback);

    @BridgeMethod("deleteFriendByObjectId")
    void deleteFriendByObjectId(@BridgeParam("objectId") String objectId, BridgeCallback callback);

    /**
     * These single-friend lookups take either an object id or a short code.
     */
    @BridgeMethod("queryFriendByObjectId")
    void queryFriendByObjectId(@BridgeParam("objectId") String objectId, BridgeCallback callback);

    @BridgeMethod("queryFriendByShortCode")
    void queryFriendByShortCode(@BridgeParam("shortCode") String shortCode, BridgeCallback callback);

    /**
     * blockTapUser, followBlock and blockFriendByObjectId are three separate sets of bridge
     * methods; which one applies depends on the method called, not on any argument.
     */
    @BridgeMethod("blockTapUserByShortCode")
    void blockTapUserByShortCode(@BridgeParam("shortCode") String shortCode, BridgeCallback callback);

    @BridgeMethod("blockTapUserByObjectId")
    void blockTapUserByObjectId(@BridgeParam("objectId") String objectId, BridgeCallback callback);

    @BridgeMethod("unBlockTapUserByShortCode")
    void unBlockTapUserByShortCode(@BridgeParam("shortCode") String shortCode, BridgeCallback callback);

    @BridgeMethod("unBlockTapUserByObjectId")
    void unBlockTapUserByObjectId(@BridgeParam("objectId") String objectId, BridgeCallback callback);


    /**
     * The friendship check takes only an object id; there is no short-code form.
     */
    @BridgeMethod("checkFriendShip")
    void checkFriendShip(@BridgeParam("objectId") String objectId, BridgeCallback callback);

    /**
     * requestStatus is a bare int, and this signature sets no limit on which values are accepted.
     */
    @BridgeMethod("queryFriendRequest")
    void queryFriendRequest(@BridgeParam("requestStatus") int requestStatus,
                            @BridgeParam("from") int from,
                            @BridgeParam("limit") int limit,
                            BridgeCallback callback);

    /**
     * Takes the same arguments as queryFriendRequest; only the bridge name tells the two apart.
     */
    @BridgeMethod("queryFriendRequestWithFriendStateList")
    void queryFriendRequestWithFriendStateList(@BridgeParam("requestStatus") int requestStatus,
                            @BridgeParam("from") int from,
                            @BridgeParam("limit") int limit,
                            BridgeCallback callback);

    /**
     * The bridge name is registerFriendsStatusChangedListener; the removal below takes no
     * argument, so it cannot name which callback to drop.
     */
    @BridgeMethod("registerFriendsStatusChangedListener")
    void registerFriendsStatusListener(BridgeCallback callback);

    /**
     * The bridge name removeFriendsStatusChangedListener differs from the Java name.
     */
    @BridgeMethod("removeFriendsStatusChangedListener")
    void removeFriendsStatusListener();

    /**
     * The Activity is unannotated like a callback, so toast is the only named bridge argument.
     */
    @BridgeMethod("friendsToast")
    void friendsToast(@BridgeParam("toast") String toast, Activity activity);


    //关注
    @BridgeMethod("followByShortCode")
    void followByShortCode(@BridgeParam("shortCode") String shortCode,
                           @BridgeParam("attrs") String attrs,
                           BridgeCallback callback);

    /**
     * Following by id takes attrs just as following by short code does; the TapUser follow methods
     * below take none.
     */
    @BridgeMethod("followByObjectId")
    void followByObjectId(@BridgeParam("objectId") String objectId,
                          @BridgeParam("attrs") String attrs,
                          BridgeCallback callback);

    //取消关注
    @BridgeMethod("unFollowByShortCode")
    void unFollowByShortCode(@BridgeParam("shortCode") String shortCode, BridgeCallback callback);

    /**
     * Unfollowing takes no attrs, unlike following.
     */
    @BridgeMethod("unFollowByObjectId")
    void unFollowByObjectId(@BridgeParam("objectId") String objectId, BridgeCallback callback);

    /**
     * The TapUser follow and unfollow methods carry only the identifier and a callback.
     */
    @BridgeMethod("followTapUserByShortCode")
    void followTapUserByShortCode(@BridgeParam("shortCode") String shortCode, BridgeCallback callback);

    @BridgeMethod("followTapUserByObjectId")
    void followTapUserByObjectId(@BridgeParam("objectId") String objectId, BridgeCallback callback);

    /**
     * The bridge name is spelled unfollowTapUser with a lower-case f, unlike unFollowByShortCode
     * above.
     */
    @BridgeMethod("unfollowTapUserByShortCode")
    void unfollowTapUserByShortCode(@BridgeParam("shortCode") String shortCode, BridgeCallback callback);

    @BridgeMethod("unfollowTapUserByObjectId")
    void unfollowTapUserByObjectId(@BridgeParam("objectId") String objectId, BridgeCallback callback);

    /**
     * Cursor paging with pageSize, a string cursor and a string sortCondition; the followee,
     * follower and mutual queries all share this shape.
     */
    @BridgeMethod("followQueryFolloweeList")
    void followQueryFolloweeList(@BridgeParam("pageSize") int pageSize,
                                @BridgeParam("cursor") String cursor,
                                @BridgeParam("sortCondition") String sortCondition,
                                BridgeCallback callback);

    @BridgeMethod("followQueryFollowerList")
    void followQueryFollowerList(@BridgeParam("pageSize") int pageSize,
                                @BridgeParam("cursor") String cursor,
                                @BridgeParam("sortCondition") String sortCondition,
                                BridgeCallback callback);

    //好友关注
    @BridgeMethod("followQueryMutualList")
    void followQueryMutualList(@BridgeParam("pageSize") int pageSize,
                                 @BridgeParam("cursor") String cursor,
                                 @BridgeParam("sortCondition") String sortCondition,
                                 BridgeCallback callback);

    //第三方好友
    @BridgeMethod("queryThirdFolloweeList")
    void queryThirdFolloweeList(@BridgeParam("platform") String platform,
                                @BridgeParam("pageSize") int pageSize,
                                @BridgeParam("cursor") String cursor,
                                @BridgeParam("sortCondition") String sortCondition,
                                @BridgeParam("cachePolicy") int cachePolicy,
                                BridgeCallback callback);

    /**
     * The third-party lists put platform in front and add an int cachePolicy after sortCondition;
     * this signature does not limit its values.
     */
    @BridgeMethod("queryThirdFollowerList")
    void queryThirdFollowerList(@BridgeParam("platform") String platform,
                                 @BridgeParam("pageSize") int pageSize,
                                 @BridgeParam("cursor") String cursor,
                                 @BridgeParam("sortCondition") String sortCondition,
                                 @BridgeParam("cachePolicy") int cachePolicy,
                                 BridgeCallback callback);

    /**
     * The bridge name uses ThirdParty, unlike queryThirdFolloweeList and queryThirdFollowerList.
     */
    @BridgeMethod("queryThirdPartyMutualList")
    void queryThirdPartyMutualList(@BridgeParam("platform") String platform,
                                 @BridgeParam("pageSize") int pageSize,
                                 @BridgeParam("cursor") String cursor,
                                 @BridgeParam("sortCondition") String sortCondition,
                                 @BridgeParam("cachePolicy") int cachePolicy,
                                 BridgeCallback callback);
    //黑名单
    @BridgeMethod("followBlockByShortCode")
    void followBlockByShortCode(@BridgeParam("shortCode") String shortCode, BridgeCallback callback);

    /**
     * Follow-level block and unblock come in both object-id and short-code forms.
     */
    @BridgeMethod("followBlockByObjectId")
    void followBlockByObjectId(@BridgeParam("objectId") String objectId, BridgeCallback callback);

    @BridgeMethod("followUnBlockByShortCode")
    void followUnBlockByShortCode(@BridgeParam("shortCode") String shortCode, BridgeCallback callback);

    @BridgeMethod("followUnBlockByObjectId")
    void followUnBlockByObjectId(@BridgeParam("objectId") String objectId, BridgeCallback callback);

    /**
     * Friend-level block and unblock exist only by object id.
     */
    @BridgeMethod("blockFriendByObjectId")
    void blockFriendByObjectId(@BridgeParam("objectId") String objectId, BridgeCallback callback);

    @BridgeMethod("unblockFriendByObjectId")
    void unblockFriendByObjectId(@BridgeParam("objectId") String objectId, BridgeCallback callback);

    /**
     * The friend block list uses from/limit offsets, while the follow block list below uses a
     * cursor.
     */
    @BridgeMethod("friendQueryBlockList")
    void friendQueryBlockList(@BridgeParam("from") int from,
                                   @BridgeParam("limit") int limit,
                                   BridgeCallback callback);

    /**
     * The Java parameter is called limit, but its bridge name is pageSize, so callers must send
     * pageSize.
     */
    @BridgeMethod("followQueryBlockList")
    void followQueryBlockList(@BridgeParam("pageSize") int limit,
                              @BridgeParam("cursor") String cursor,
                              @BridgeParam("sortCondition") String sortCondition,
                              BridgeCallback callback);

    /**
     * Has the same platform, cursor, sortCondition and cachePolicy shape as the other third-party
     * queries.
     */
    @BridgeMethod("queryThirdPartyBlockList")
    void queryThirdPartyBlockList(@BridgeParam("platform") String platform,
                               @BridgeParam("pageSize") int pageSize,
                               @BridgeParam("cursor") String cursor,
                               @BridgeParam("sortCondition") String sortCondition,
                                  @BridgeParam("cachePolicy") int cachePolicy,
                                  BridgeCallback callback);
}
