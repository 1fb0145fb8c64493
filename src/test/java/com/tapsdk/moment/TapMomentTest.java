/*
 * Tests TapMoment against a local server and a Robolectric activity. setUp redirects the moment
 * base URL to that server and records every callback as "code:payload" in calls. It then inits
 * with the activity and clears calls, so init's own callback is not counted. The moment page is
 * shown in a dialog whose content view's first child is the WebView. Helpers read that view's last
 * loaded URL and call its JavaScript bridge directly to act as the page script. The main looper is
 * idled after UI steps so posted work and callbacks run before assertions, and tearDown clears the
 * show callback and closes any dialog before shutting the server down.
 */
package com.tapsdk.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tapsdk.bootstrap.Callback;
import com.tapsdk.bootstrap.TapBootstrap;
import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.bootstrap.exceptions.TapError;
import com.tapsdk.moment.view.Alert;
import com.taptap.login.IscTapLoginService;
import com.tds.common.entities.TapConfig;
import com.tds.common.net.util.HostReplaceUtil;
import com.tds.standin.StandInServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TapMomentTest {
    private static final String CLIENT = "moment-client";
    private StandInServer server;
    private ActivityController<Activity> controller;
    private Activity activity;
    /**
     * Synchronized so awaitCalls can poll it while callbacks append.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        server = new StandInServer().start();
        // Requests to the moment base URL go to the local server instead, so page URLs start with
        // server.url().
        HostReplaceUtil.getInstance().setReplacedHost(TapTapMomentPlatform.BASE_URL_CN, server.url());
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        TapMoment.setCallback((code, cb) -> calls.add(code + ":" + cb));
        TapMoment.init(activity, CLIENT);
        // Drops the callback produced by init so each test sees only its own calls.
        calls.clear();
    }

    @After
    public void tearDown() {
        TapTapMomentPlatform.setMomentShowCallback(null);
        TapTapMomentPlatform.closeMomentDialog();
        idle();
        server.shutdown();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so a just-requested dialog exists, then takes the WebView from the latest
     * dialog.
     */
    private static WebView page() {
        idle();
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    private static Uri pageUrl() {
        return Uri.parse(shadowOf(page()).getLastLoadedUrl());
    }

    /** Plays the page: what its script sends through the bridge. */
    private static void pageSends(String event, String params) {
        ((TapTapMomentPlatform.Bridge) shadowOf(page()).getJavascriptInterface(TapTapMomentPlatform.BRIDGE_NAME))
                .sendEvent(event, params);
        idle();
    }

    private void awaitCalls(int count) throws InterruptedException {
        // Polls every 10 ms for up to 10 s, idling the main looper each round, and fails with the
        // calls seen so far.
        for (long end = System.currentTimeMillis() + 10000; calls.size() < count; Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("callbacks " + calls);
            }
            idle();
        }
    }

    private static String data() {
        // The data parameter escapes slashes as \/; turning them back lets file paths compare
        // directly.
        return pageUrl().getQueryParameter("data").replace("\\/", "/");
    }

    private String file() throws Exception {
        // A real temporary file is needed because publishing keeps only paths that exist.
        File file = File.createTempFile("moment", ".png");
        file.deleteOnExit();
        return file.getPath();
    }

    @Test
    public void initBothFormsAnswerAndNullActivityFails() {
        // The three-argument init answers 40000 with an empty payload; a null activity answers
        // 40100 with "invalid activity".
        TapMoment.init(activity, CLIENT, false);
        TapMoment.init(null, CLIENT);

        assertEquals(List.of("40000:", "40100:invalid activity"), calls);
        assertTrue(TapMoment.isCN);
        assertEquals("1.3.1", TapMoment.getSdkVersion());
    }

    @Test
    public void openShowsHomePageWhoseEventsReachTheCallback() {
        // ORIENTATION_PORTRAIT shows up in the URL as orientation=1.
        TapMoment.open(TapMoment.ORIENTATION_PORTRAIT);
        Uri url = pageUrl();
        // appear maps to 30000, login_success to 60000 with its token, and scene_event to 70000
        // with its event name.
        pageSends("appear", null);
        pageSends("login_success", "{\"token\":\"tk\"}");
        pageSends("scene_event", "{\"event\":\"share\"}");

        // Without its query the URL is the server plus PAGE_PATH, which shows the host replacement
        // took effect.
        assertEquals(server.url() + TapTapMomentPlatform.PAGE_PATH, url.buildUpon().clearQuery().toString());
        assertEquals(String.valueOf(MomentComponent.COMMON.type), url.getQueryParameter("show_type"));
        assertEquals("1", url.getQueryParameter("orientation"));
        assertEquals(CLIENT, url.getQueryParameter("client_id"));
        assertEquals("", url.getQueryParameter("data"));
        assertEquals(null, url.getQueryParameter("params"));
        assertEquals(List.of("30000:", "60000:tk", "70000:share"), calls);
    }

    @Test
    public void directlyOpenRoutesToSceneAndUserPages() throws Exception {
        // PAGE_SHORT_CUT opens the SCENE type, and scene_id becomes id inside the params JSON;
        // PAGE_USER maps user_id the same way.
        TapMoment.directlyOpen(0, TapMoment.Page.PAGE_SHORT_CUT, Collections.singletonMap("scene_id", "s1"));
        Uri scene = pageUrl();
        TapMoment.directlyOpen(0, TapMoment.Page.PAGE_USER, Collections.singletonMap("user_id", "u1"));
        Uri user = pageUrl();
        pageSends("appear", "");

        assertEquals(String.valueOf(MomentComponent.SCENE.type), scene.getQueryParameter("show_type"));
        assertEquals("s1", new JSONObject(scene.getQueryParameter("params")).getString("id"));
        assertEquals(String.valueOf(MomentComponent.USER.type), user.getQueryParameter("show_type"));
        assertEquals("u1", new JSONObject(user.getQueryParameter("params")).getString("id"));
        // The 30100 comes before the page's appear code 30000, so it is recorded before the second
        // page appears.
        assertEquals(List.of("30100:", "30000:"), calls);
        try {
            // A page string outside the known pages throws IllegalArgumentException.
            TapMoment.directlyOpen(0, "tap://moment/other/", Collections.emptyMap());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void publishPassesOnlyExistingFilesAndThePageResult() throws Exception {
        String image = file();
        String missing = image + ".gone";
        // missing does not exist, so only image is sent in image_paths.
        TapMoment.publish(-1, new String[]{image, missing}, "hi");
        String images = data();
        assertEquals(String.valueOf(MomentComponent.MOMENT.type), pageUrl().getQueryParameter("show_type"));
        pageSends("publish_success", null);

        // The empty title is left out of data, while desc is kept.
        TapMoment.publishVideo(-1, new String[]{missing, image}, "", "desc");
        String video = data();
        assertEquals(String.valueOf(MomentComponent.VIDEO.type), pageUrl().getQueryParameter("show_type"));
        pageSends("publish_fail", null);

        // The missing cover file is dropped and a null desc is left out, leaving video_paths and
        // title.
        TapMoment.publishVideo(-1, new String[]{image}, new String[]{missing}, "title", null);
        String noCover = data();
        // An existing cover goes in as image_paths, and null title and desc are both left out.
        TapMoment.publishVideo(-1, new String[]{image}, new String[]{image}, null, null);
        String cover = data();
        pageSends("publish_cancel", null);

        assertEquals("{\"image_paths\":[\"" + image + "\"],\"content\":\"hi\"}", images);
        assertEquals("{\"video_paths\":[\"" + image + "\"],\"desc\":\"desc\"}", video);
        assertEquals("{\"video_paths\":[\"" + image + "\"],\"title\":\"title\"}", noCover);
        assertEquals("{\"video_paths\":[\"" + image + "\"],\"image_paths\":[\"" + image + "\"]}", cover);
        // Trace: success gives 10000; each later publish adds 30100 before the next page; fail
        // gives 10100; cancel gives 10200.
        assertEquals(List.of("10000:", "30100:", "10100:", "30100:", "30100:", "10200:"), calls);
    }

    @Test
    public void closeDismissesTheShownUiOrWaitsForTheNextShow() {
        TapMoment.open(-1);
        idle();
        // Closing while the page is shown dismisses it and records 30100.
        TapMoment.close();
        idle();
        assertFalse(TapTapMomentPlatform.isShowing());

        // close with nothing shown is remembered, so the next open is dismissed once shown, which
        // adds the second 30100.
        TapMoment.close();
        TapMoment.open(-1);
        idle();

        assertFalse(TapTapMomentPlatform.isShowing());
        assertEquals(List.of("30100:", "30100:"), calls);
    }

    @Test
    public void confirmWindowCancelKeepsTheUiAndConfirmClosesIt() {
        TapMoment.open(-1);
        idle();
        // Cancel records 50000 and leaves the page showing; confirm then records 50100 followed by
        // 30100 for the close.
        clickAlert("", "", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(TapTapMomentPlatform.isShowing());

        clickAlert("Quit?", "Sure?", DialogInterface.BUTTON_POSITIVE);

        assertFalse(TapTapMomentPlatform.isShowing());
        assertEquals(List.of("50000:", "50100:", "30100:"), calls);
    }

    private void clickAlert(String title, String content, int button) {
        TapMoment.closeWithConfirmWindow(title, content);
        idle();
        // The confirm window is an Alert fragment found by Alert.TAG, and its dialog supplies the
        // title and buttons.
        AlertDialog dialog = (AlertDialog) ((Alert) activity.getFragmentManager().findFragmentByTag(Alert.TAG)).getDialog();
        String shownTitle = shadowOf(dialog).getTitle().toString();
        // An empty title falls back to the R.string.dialog_title text.
        assertEquals(title.isEmpty() ? activity.getString(R.string.dialog_title) : title, shownTitle);
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void fetchNotificationNeedsASignInAndAnswersTheServersNotices() throws Exception {
        // Clears the static access token by reflection so the first fetch runs with no sign-in.
        Field token = IscTapLoginService.class.getDeclaredField("currentAccessToken");
        token.setAccessible(true);
        token.set(null, null);
        TapBootstrap.init(activity, new TapConfig.Builder().withAppContext(activity).withClientId(CLIENT)
                .withClientToken("token").withServerUrl(server.url()).build());
        TapMoment.fetchNotification();
        // Without a token, fetching answers 20100 with "invalid token or clientId".
        assertEquals(List.of("20100:invalid token or clientId"), calls);

        BlockingQueue<Object> login = new ArrayBlockingQueue<>(1);
        TapBootstrap.loginWithTapTap(activity, new Callback<TDSUser>() {
            @Override
            public void onSuccess(TDSUser user) {
                login.add(user);
            }

            @Override
            public void onFail(TapError error) {
                login.add(error);
            }
        });
        assertTrue(login.poll(10, TimeUnit.SECONDS) instanceof TDSUser);
        // Notices are keyed by client id and the kid from the access token JSON.
        String kid = new JSONObject(IscTapLoginService.currentAccessToken()).getString("kid");
        server.moments.addNotice(CLIENT, kid, "new comment");
        // A notice for another client id is not counted, so unread_count stays 1.
        server.moments.addNotice("other-client", kid, "elsewhere");
        TapMoment.fetchNotification();
        awaitCalls(2);
        // With the server down, the third fetch answers with a 20100 error.
        server.shutdown();
        TapMoment.fetchNotification();
        awaitCalls(3);

        // The payload after the "20000:" prefix is the notice JSON.
        JSONObject notice = new JSONObject(calls.get(1).substring("20000:".length()));
        assertEquals(1, notice.getInt("unread_count"));
        assertEquals("new comment", notice.getJSONArray("notices").getJSONObject(0).getString("content"));
        assertTrue(calls.get(2).startsWith("20100:"));
    }

    @Test
    public void hostActivityResumeAndPauseReachTheCallback() {
        // Pausing a different activity records nothing; only the host's pause (500) and resume
        // (600) reach the callback.
        Robolectric.buildActivity(Activity.class).setup().pause();
        controller.pause();
        controller.resume();

        assertEquals(List.of("500:", "600:"), calls);
    }
}
