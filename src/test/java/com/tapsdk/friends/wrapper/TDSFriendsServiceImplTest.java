/*
 * Tests TDSFriendsServiceImpl, the bridge whose methods answer through a BridgeCallback with a
 * JSON reply string. call runs one bridge method with a callback that queues the reply, waits for
 * it and parses it. ok asserts success with code 0 and returns the content string. Users, presence
 * and invitation info come as JSON nested inside that content, so several tests parse a second or
 * third time. setUp creates me after other, and the tests treat me as the signed-in player; for
 * example, the invitation identity equals me.
 */
package com.tapsdk.friends.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.friends.FriendsTestBase;
import com.tds.common.bridge.BridgeCallback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TDSFriendsServiceImplTest extends FriendsTestBase {
    private final TDSFriendsServiceImpl bridge = new TDSFriendsServiceImpl();
    private TDSUser me, other; // other: the user that searches (and follows) aim at

    @Before
    public void setUp() {
        // Order matters: me is created last and acts as the signed-in user in the tests.
        other = newPlayer();
        me = newPlayer();
    }

    @Test
    public void statusListenerAnswersWithTheEventCodes() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        bridge.registerFriendsStatusListener(events::add); // replaces the base's listener
        // online answers with empty content, then the listener receives an event with code 8.
        assertEquals("", ok(call(bridge::online)));
        assertEquals(8, new JSONObject(await(events)).getInt("code"));

        // A push for me about other arrives as an event with code 4; its content is a JSON string
        // holding other's objectId.
        server.friends.push(me.getObjectId(), 20, true, other.getObjectId());
        JSONObject online = new JSONObject(await(events));
        assertEquals(4, online.getInt("code"));
        assertEquals(other.getObjectId(), new JSONObject(online.getString("content")).getString("objectId"));
    }

    @Test
    public void searchesAnswerWithEngineUsers() throws Exception {
        // A found user carries tdsUser, online and richPresence, with richPresence given as a JSON
        // string.
        JSONObject found = new JSONObject(ok(call(cb -> bridge.queryFriendByShortCode((String) other.get("shortId"), cb))));
        assertEquals(other.getObjectId(), found.getJSONObject("tdsUser").getString("objectId"));
        assertFalse(found.getBoolean("online"));
        assertEquals("{}", found.getString("richPresence"));

        JSONArray named = new JSONArray(ok(call(cb -> bridge.queryFriendsByNickName((String) other.get("nickname"), cb))));
        assertEquals(1, named.length());
        assertEquals(other.get("nickname"), named.getJSONObject(0).getJSONObject("tdsUser").getString("nickname"));

        // On failure the reply has success false, and code 999 appears both on the reply and
        // inside its content.
        JSONObject missing = call(cb -> bridge.queryFriendByShortCode("nosuchcode", cb));
        assertFalse(missing.getBoolean("success"));
        assertEquals(999, missing.getInt("code"));
        assertEquals(999, new JSONObject(missing.getString("content")).getInt("code"));
    }

    @Test
    public void richPresenceComesAsOneJsonObjectAndKeysAsAnArray() throws Exception {
        openRateWindow();
        // Presence is passed as one JSON object string; the number 3 comes back as the string "3".
        assertEquals("", ok(call(cb -> bridge.saveRichPresence("{\"level\":3,\"map\":\"isle\"}", cb))));
        JSONObject presence = myPresence();
        assertEquals("3", presence.getString("level"));
        assertEquals("isle", presence.getString("map"));

        openRateWindow();
        // Keys to clear go as a string array, and only those keys are removed, so map survives.
        ok(call(cb -> bridge.clearRichPresence(new String[]{"level"}, cb)));
        presence = myPresence();
        assertFalse(presence.has("level"));
        assertEquals("isle", presence.getString("map"));
    }

    @Test
    public void invitationLinkCarriesTheQueriesAsGiven() throws Exception {
        bridge.setShareLink(server.url() + "/share");
        // The queries argument is a JSON string; its number 42 comes back as "42" after parsing.
        String link = ok(call(cb -> bridge.generateFriendInvitationLink("Knight", "{\"room\":42}", cb)));
        String opened = open(link);

        JSONObject info = new JSONObject(ok(call(cb -> bridge.parseFriendInvitationLink(opened, cb))));
        assertEquals(me.getObjectId(), info.getString("identity"));
        assertEquals("Knight", info.getString("roleName"));
        assertEquals("42", info.getJSONObject("queries").getString("room"));

        // An empty link is rejected with 9304.
        JSONObject bad = call(cb -> bridge.parseFriendInvitationLink("", cb));
        assertEquals(9304, bad.getInt("code"));
    }

    @Test
    public void followAnswersTheRelationAndTheFolloweeListShowsIt() throws Exception {
        // The follow answers with the resulting relation, whose syncCode is 1 here.
        JSONObject followed = new JSONObject(ok(call(cb -> bridge.followByObjectId(other.getObjectId(), "{}", cb))));
        assertEquals(1, followed.getInt("syncCode"));

        // The followee page lists other, the user followed just above.
        JSONObject page = new JSONObject(ok(call(cb -> bridge.followQueryFolloweeList(10, null, "", cb))));
        JSONArray friends = page.getJSONArray("friendList");
        assertEquals(1, friends.length());
        assertEquals(other.getObjectId(), friends.getJSONObject(0).getJSONObject("tdsUser").getString("objectId"));
    }

    @Test
    public void aJobWithoutLoginAnswersItsErrorCode() throws Exception {
        TDSUser.logOut();
        // Without a signed-in user, online replies with success false and code 9303.
        JSONObject reply = call(bridge::online);
        assertFalse(reply.getBoolean("success"));
        assertEquals(9303, reply.getInt("code"));
    }

    private JSONObject myPresence() throws Exception {
        // richPresence is itself a JSON string inside the user content, so it is parsed again.
        return new JSONObject(new JSONObject(ok(call(cb -> bridge.queryFriendByObjectId(me.getObjectId(), cb))))
                .getString("richPresence"));
    }

    /** Calls a bridge method and gives its reply. */
    private static JSONObject call(Consumer<BridgeCallback> method) throws Exception {
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        // The method may answer later; await blocks until the reply is queued.
        method.accept(replies::add);
        return new JSONObject(await(replies));
    }

    /** The content of a successful reply. */
    private static String ok(JSONObject reply) throws Exception {
        // The whole reply is the failure message, so a failed call shows its code and content.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertEquals(0, reply.getInt("code"));
        return reply.getString("content");
    }
}
