/*
 * Drives the friends API against the server held by the base class, step by step. Each test
 * creates players, switches the signed-in user with play, and issues TDSFriends calls whose
 * callbacks come from into or list. It then blocks on the results queue through expect, next or
 * errorCode, so server state carries in order from one step to the next. Notices pushed to an
 * online player are read from the events queue with await. The private helpers wrap the request
 * and friend queries so assertions can compare plain id lists.
 */
package com.tapsdk.friends;

import static cn.leancloud.LCFriendshipRequest.STATUS_ACCEPTED;
import static cn.leancloud.LCFriendshipRequest.STATUS_ANY;
import static cn.leancloud.LCFriendshipRequest.STATUS_DECLINED;
import static cn.leancloud.LCFriendshipRequest.STATUS_PENDING;
import static org.junit.Assert.assertEquals;

import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.friends.constants.Constants;
import com.tapsdk.friends.entities.CachePolicy;
import com.tapsdk.friends.entities.SortCondition;
import com.tapsdk.friends.entities.TDSFriendInfo;
import com.tapsdk.friends.entities.TDSFriendshipRequest;
import com.tapsdk.friends.entities.ThirdPartyFriend;
import com.tapsdk.friends.entities.ThirdPartyFriendRequestConfig;
import com.tapsdk.friends.entities.ThirdPartyFriendResult;
import com.tapsdk.friends.exceptions.TDSFriendError;

import cn.leancloud.LCFriendshipRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TDSFriendsTest extends FriendsTestBase {

    @Test
    public void addFriendInEachFormReachesTheOtherUser() throws Exception {
        TDSUser sender = newPlayer(), receiver = newPlayer();
        // The event connection is opened before switching to the sender; each of the three add
        // forms below must then yield exactly one "new <senderId>" event.
        goOnline();
        play(sender);
        TDSFriends.addFriend(receiver.getObjectId(), into(results));
        expect("ok");
        assertEquals("new " + sender.getObjectId(), await(events));
        // This second request carries an attributes map, which is read back later as
        // received.get(1).
        TDSFriends.addFriend(receiver.getObjectId(), Collections.singletonMap("note", "hi"), into(results));
        expect("ok");
        assertEquals("new " + sender.getObjectId(), await(events));
        // Adds by the receiver's shortId field with an empty attributes map, so this one request
        // carries no attributes.
        TDSFriends.addFriendByShortCode((String) receiver.get("shortId"), Collections.emptyMap(), into(results));
        expect("ok");
        assertEquals("new " + sender.getObjectId(), await(events));

        play(receiver);
        List<LCFriendshipRequest> received = requests(0, 10, STATUS_PENDING);
        // Three requests between the same pair stay as three pending entries rather than being
        // merged into one.
        assertEquals(3, received.size());
        for (LCFriendshipRequest request : received) {
            assertEquals(sender.getObjectId(), request.getSourceUser().getObjectId());
            assertEquals(receiver.getObjectId(), request.getFriend().getObjectId());
        }
        // Index 1 is the second request sent, the only one with attributes, so this check relies
        // on the list keeping send order.
        assertEquals(Collections.singletonMap("note", "hi"), received.get(1).get("attributes"));
    }

    @Test
    public void requestListsFilterByStatusAndPage() throws Exception {
        TDSUser a = newPlayer(), b = newPlayer(), c = newPlayer(), receiver = newPlayer();
        for (TDSUser sender : Arrays.asList(a, b, c)) {
            play(sender);
            TDSFriends.addFriend(receiver.getObjectId(), into(results));
            expect("ok");
        }
        // Only b sets rich presence; later the state list shows {map=isle} for b and an empty map
        // for c.
        play(b);
        openRateWindow();
        TDSFriends.setRichPresence("map", "isle", into(results));
        expect("ok");

        play(receiver);
        // With limit 1 the first pending request is a's, so a is declined and the pending list
        // becomes b, c.
        TDSFriends.declineFriendRequest(requests(0, 1, STATUS_PENDING).get(0), into(results));
        expect("ok");
        // Offset 1, limit 1 over the pending list [b, c] picks c.
        assertEquals(Arrays.asList(c.getObjectId()), senders(requests(1, 1, STATUS_PENDING)));
        assertEquals(Arrays.asList(a.getObjectId()), senders(requests(0, 10, STATUS_DECLINED)));
        // Status flags combine by bitwise OR; nothing is accepted yet, so this still returns just
        // b and c.
        assertEquals(Arrays.asList(b.getObjectId(), c.getObjectId()), senders(requests(0, 10, STATUS_PENDING | STATUS_ACCEPTED)));
        // STATUS_ANY also counts the declined request: 2 pending plus 1 declined gives 3.
        assertEquals(3, requests(0, 10, STATUS_ANY).size());

        // Each item wraps the engine request together with the sender's friend info, including
        // rich presence.
        TDSFriends.queryFriendRequestWithFriendStateList(0, 10, STATUS_PENDING, list(results));
        List<?> withState = next(List.class);
        assertEquals(2, withState.size());
        TDSFriendshipRequest first = (TDSFriendshipRequest) withState.get(0), second = (TDSFriendshipRequest) withState.get(1);
        assertEquals(b.getObjectId(), first.getFriendInfo().getUser().getObjectId());
        assertEquals("{map=isle}", first.getFriendInfo().getRichPresence().toString());
        assertEquals(c.getObjectId(), second.getLcFriendshipRequest().getSourceUser().getObjectId());
        // c never wrote rich presence, so its map prints as empty.
        assertEquals("{}", second.getFriendInfo().getRichPresence().toString());
        TDSFriends.queryFriendRequestWithFriendStateList(0, 10, STATUS_ACCEPTED, list(results));
        // No request has been accepted, so filtering by accepted yields an empty list.
        expect(Collections.emptyList());
    }

    @Test
    public void answeringRequestsMakesFriendsOnBothSidesAndTheSenderHears() throws Exception {
        // The sender goes online after play(sender), so the answers from b, c and d arrive as
        // events on its connection.
        TDSUser sender = newPlayer(), b = newPlayer(), c = newPlayer(), d = newPlayer();
        play(sender);
        goOnline();
        for (TDSUser friend : Arrays.asList(b, c, d)) {
            TDSFriends.addFriend(friend.getObjectId(), into(results));
            expect("ok");
        }

        play(b);
        // b has received only the sender's request, so index 0 is that request.
        LCFriendshipRequest request = requests(0, 10, STATUS_ANY).get(0);
        TDSFriends.acceptFriendRequest(request, into(results));
        expect("ok");
        // Accepting also updates the status field on the passed request object.
        assertEquals("accepted", request.get("status"));
        // Acceptance yields two events whose order is not fixed, so they are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList("added " + b.getObjectId(), "accepted " + b.getObjectId())),
                new HashSet<>(Arrays.asList(await(events), await(events))));

        play(c);
        TDSFriends.acceptFriendRequest(requests(0, 10, STATUS_ANY).get(0), Collections.singletonMap("since", "today"), into(results));
        expect("ok");
        // The attributes given on accept are stored on c's follow record toward the sender, read
        // straight from the server.
        assertEquals("{\"since\":\"today\"}", server.friends.follows.attributes(c.getObjectId(), sender.getObjectId()).toString());
        // c's accept again yields two events, and they must differ.
        assertEquals(2, new HashSet<>(Arrays.asList(await(events), await(events))).size());

        play(d);
        request = requests(0, 10, STATUS_ANY).get(0);
        TDSFriends.declineFriendRequest(request, into(results));
        expect("ok");
        assertEquals("declined", request.get("status"));
        // A decline yields a single event, unlike the two from an accept.
        assertEquals("declined " + d.getObjectId(), await(events));
        // deleteFriendRequest answers true instead of "ok", and afterwards d holds no requests of
        // any status.
        TDSFriends.deleteFriendRequest(request, into(results));
        expect(true);
        assertEquals(0, requests(0, 10, STATUS_ANY).size());
        // A declined request leaves d with no friendship to the sender.
        TDSFriends.checkFriendship(sender.getObjectId(), into(results));
        expect(false);

        play(sender);
        // Only b and c accepted; order is not asserted, so sets are compared.
        assertEquals(new HashSet<>(Arrays.asList(b.getObjectId(), c.getObjectId())), new HashSet<>(friends()));
        TDSFriends.checkFriendship(c.getObjectId(), into(results));
        expect(true);
        play(b);
        // The friendship is visible from b's side as well.
        assertEquals(Arrays.asList(sender.getObjectId()), friends());
        TDSFriends.checkFriendship(sender.getObjectId(), into(results));
        expect(true);
    }

    @Test
    public void deleteAndBlockEndTheFriendshipForBoth() throws Exception {
        TDSUser me = newPlayer(), b = newPlayer(), c = newPlayer(), d = newPlayer();
        // Friendships are seeded on the server directly, with no request step.
        server.friends.befriend(me.getObjectId(), b.getObjectId());
        server.friends.befriend(me.getObjectId(), c.getObjectId());
        play(me);
        TDSFriends.deleteFriend(b.getObjectId(), into(results));
        expect("ok");
        TDSFriends.blockFriend(c.getObjectId(), into(results));
        expect("ok");
        // Blocking d, who was never a friend, still succeeds and puts d on the block list.
        TDSFriends.blockFriend(d.getObjectId(), into(results));
        expect("ok");
        assertEquals(Collections.emptyList(), friends());
        // Offset 1, limit 1 picks the second blocked user; c was blocked first, so that is d.
        TDSFriends.queryBlockList(1, 1, list(results));
        assertEquals(d.getObjectId(), ((TDSFriendInfo) next(List.class).get(0)).getUser().getObjectId());

        play(b);
        TDSFriends.checkFriendship(me.getObjectId(), into(results));
        // deleteFriend removed the friendship for b as well.
        expect(false);
        play(c);
        TDSFriends.addFriend(me.getObjectId(), into(results));
        // c is blocked by me, so its request is refused with 403.
        assertEquals(403, errorCode());

        play(me);
        TDSFriends.unblockFriend(c.getObjectId(), into(results));
        expect("ok");
        // After unblocking c, only d is left on the block list.
        TDSFriends.queryBlockList(0, 10, list(results));
        assertEquals(1, next(List.class).size());
        play(c);
        TDSFriends.addFriend(me.getObjectId(), into(results));
        expect("ok");
    }

    @Test
    public void thirdPartyFriendsAreTheMutualFollowsOfThePlatform() throws Exception {
        TDSUser me = newPlayer(), b = newPlayer(), c = newPlayer();
        // me and b follow each other on the platform, while me follows c only one way.
        server.friends.relations.platform("taptap").follow(me.getObjectId(), b.getObjectId(), null);
        server.friends.relations.platform("taptap").follow(b.getObjectId(), me.getObjectId(), null);
        server.friends.relations.platform("taptap").follow(me.getObjectId(), c.getObjectId(), null);
        play(me);
        TDSFriends.queryThirdPartyFriendList(new ThirdPartyFriendRequestConfig("taptap", 10,
                new SortCondition(Constants.SortType.ONLINE.value), CachePolicy.ONLY_NETWORK), null, into(results));
        ThirdPartyFriendResult result = next(ThirdPartyFriendResult.class);
        // Only the mutual follow, b, counts as a third-party friend.
        assertEquals(1, result.getFriendList().size());
        ThirdPartyFriend friend = result.getFriendList().get(0);
        assertEquals(b.getObjectId(), friend.getUserId());
        assertEquals(b.get("nickname"), friend.getFriendInfo().getUser().get("nickname"));
        // A null cursor means there is no further page after these results.
        assertEquals(null, result.getCursor());
    }

    @Test
    public void anInvitationLinkFromAMakesBsRequestReachA() throws Exception {
        TDSUser a = newPlayer();
        // The share link points at the test server's /share path; open (from the base class)
        // follows the generated link and returns what it resolves to.
        TDSFriends.setShareLink(server.url() + "/share");
        TDSFriends.generateFriendInvitationLink(into(results));
        String opened = open(next(String.class));

        TDSUser b = newPlayer();
        // The parse result is not used; the request is sent by handFriendInvitationLink below,
        // made as b.
        TDSFriends.parseFriendInvitationLink(opened);
        TDSFriends.handFriendInvitationLink(opened, into(results));
        expect("ok");
        play(a);
        assertEquals(Arrays.asList(b.getObjectId()), senders(requests(0, 10, STATUS_PENDING)));
        // The tracking event arrives later than the callback, so this polls for up to 500 × 10 ms
        // = 5 s.
        for (int i = 0; i < 500 && server.friends.events("tds/friendSendFriendRequest").isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(b.getObjectId(), server.friends.events("tds/friendSendFriendRequest").get(0).getJSONObject("kv").getString("userId"));
    }

    @Test
    public void jobsFailOnLoginParamsAndServerRules() throws Exception {
        TDSUser me = newPlayer(), other = newPlayer();
        // With no user signed in, both a write and a query fail with 9303.
        TDSUser.logOut();
        TDSFriends.addFriend(other.getObjectId(), into(results));
        assertEquals(9303, errorCode());
        TDSFriends.queryFriendRequestList(0, 10, STATUS_ANY, list(results));
        assertEquals(9303, errorCode());

        play(me);
        // An empty user id and a null request both fail with 9304.
        TDSFriends.addFriend("", into(results));
        assertEquals(9304, errorCode());
        TDSFriends.acceptFriendRequest(null, into(results));
        assertEquals(9304, errorCode());
        // An unknown object id fails with 211.
        TDSFriends.addFriend("nosuchuser", into(results));
        assertEquals(211, errorCode());
        // An unknown short code fails with a TDSFriendError whose debugMessage is "not found
        // user".
        TDSFriends.addFriendByShortCode("nosuchcode", null, into(results));
        assertEquals("not found user", next(TDSFriendError.class).debugMessage);

        TDSFriends.addFriend(other.getObjectId(), into(results));
        expect("ok");
        play(other);
        LCFriendshipRequest request = requests(0, 10, STATUS_PENDING).get(0);
        play(me);
        // me sent this request, so accepting it as me is refused with 403 and the request stays
        // pending.
        TDSFriends.acceptFriendRequest(request, into(results));
        assertEquals(403, errorCode());
        assertEquals("pending", request.get("status"));
    }

    /**
     * Runs the request query and blocks via next for its list, casting each element to
     * LCFriendshipRequest.
     */
    private List<LCFriendshipRequest> requests(int offset, int limit, int status) throws InterruptedException {
        TDSFriends.queryFriendRequestList(offset, limit, status, list(results));
        List<LCFriendshipRequest> requests = new ArrayList<>();
        for (Object item : next(List.class)) {
            requests.add((LCFriendshipRequest) item);
        }
        return requests;
    }

    /**
     * Maps requests to their sender ids, keeping list order.
     */
    private static List<String> senders(List<LCFriendshipRequest> requests) {
        List<String> ids = new ArrayList<>();
        for (LCFriendshipRequest request : requests) {
            ids.add(request.getSourceUser().getObjectId());
        }
        return ids;
    }

    /**
     * Reads the first page of at most 10 friends as ids using the base's ids helper.
     */
    private List<String> friends() throws InterruptedException {
        TDSFriends.queryFriendList(0, 10, list(results));
        return ids(next(List.class));
    }
}
