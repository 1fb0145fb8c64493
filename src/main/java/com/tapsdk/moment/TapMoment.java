/*
 * Static entry point to the moment UI. init keeps the host Activity weakly, stores the client id
 * and region flag, registers an HTTP client with Skynet, initialises TapTapMomentPlatform, and
 * routes Activity lifecycle and local broadcast events to the single TapMomentCallback. The open,
 * publish, user and scene methods pack orientation, a display type and JSON payloads into a Bundle
 * for TapTapMomentPlatform.showMomentDialog. The close methods act at once when the dialog is
 * showing, or defer through setMomentShowCallback until it shows. fetchNotification gets a token
 * from TapTapMomentModel, hands it to NoticeHandler and reports results with the codes defined
 * here.
 */
package com.tapsdk.moment;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tapsdk.moment.utils.SimpleLocalBroadcastManager;
import com.tapsdk.moment.view.Alert;
import com.tapsdk.moment.view.BottomSheet;
import com.tapsdk.moment.view.FilePicker;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.net.TdsHttp;
import com.tds.common.net.XUAParams;
import com.tds.common.reactor.exceptions.FlowException;
import com.tds.common.utils.GUIDHelper;
import com.tds.common.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TapMoment {

    public static final String SDK_NAME = "TdsMoment";
    /**
     * Together with SDK_NAME and SDK_VERSION_NAME, this is passed to XUAParams.getCommonXUAParams
     * in makeCommonHeaders.
     */
    public static final int SDK_VERSION = 10301001;
    public static final String SDK_VERSION_NAME = "1.3.1";

    public static final String TAG = "TapTapMomentSdk";

    /**
     * These action strings come through SimpleLocalBroadcastManager, and the receiver registered
     * in initSdk turns each one into the matching CALLBACK_CODE value below.
     */
    public static final String TAP_MOMENT_APPEAR_ACTION = "appear.moment.taptap.action";
    public static final String TAP_MOMENT_CLOSE_CANCEL_ACTION = "close_cancel.moment.taptap.action";
    public static final String TAP_MOMENT_CLOSE_CONFIRM_ACTION = "close_confirm.moment.taptap.action";
    public static final String TAP_MOMENT_DISAPPEAR_ACTION = "disappear.moment.taptap.action";
    public static final String TAP_MOMENT_LOGIN_SUCCESS_ACTION = "login_success.moment.taptap.action";
    public static final String TAP_MOMENT_PUBLISH_CANCEL_ACTION = "publish_cancel.moment.taptap.action";
    public static final String TAP_MOMENT_PUBLISH_FAIL_ACTION = "publish_fail.moment.taptap.action";
    public static final String TAP_MOMENT_PUBLISH_SUCCESS_ACTION = "publish_success.moment.taptap.action";
    public static final String TAP_MOMENT_SCENE_EVENT_ACTION = "scene_event.moment.taptap.action";


    /**
     * Held weakly, so the host Activity can still be collected. Every use goes through get(), and
     * checkInit throws when the reference is missing or cleared.
     */
    private static WeakReference<Activity> activityWeakReference;

    /**
     * Set only by an init with a non-null activity. checkInit treats null as not initialised, and
     * the value is sent as client_id in every bundle.
     */
    private static String clientId;

    /** 国内版与国际版切换 */
    public static boolean isCN;

    /**
     * There is one listener, and each setCallback replaces it. Every dispatch checks it for null,
     * so events raised with no listener are dropped.
     */
    private static TapMomentCallback tapMomentListener;

    /**
     * Registered on the host Application in initSdk, and kept so the next init can remove it.
     */
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    private static TapTapMomentModel model = new TapTapMomentModel();

    /**
     * 进入时的回调, 透传的值为空字符串
     */
    public static final int CALLBACK_CODE_MOMENT_APPEAR = 30000;

    /**
     * 关闭Moment界面的回调 透传的值为空字符串
     */
    public static final int CALLBACK_CODE_MOMENT_DISAPPEAR = 30100;

    /**.
     * 发送成功的回调，透传的值为空字符串.
     */
    public static final int CALLBACK_CODE_PUBLISH_SUCCESS = 10000;

    /**
     * 发送失败的回调，透传的值为空字符串.
     */
    public static final int CALLBACK_CODE_PUBLISH_FAIL = 10100;

    /**
     * 取消发送的回调，透传的值为空字符串.
     */
    public static final int CALLBACK_CODE_PUBLISH_CANCEL = 10200;

    /**.
     * 初始化成功的回调，获取信息会在这之后才能使用.
     */
    public static final int CALLBACK_CODE_INIT_SUCCESS = 40000;

    /**.
     * 关闭确认弹窗中取消的回调 透传的值为空字符串
     */
    public static final int CALLBACK_CODE_ClOSE_CANCEL = 50000;

    /**.
     * 初始化失败的回调.
     */
    public static final int CALLBACK_CODE_INIT_FAIL = 40100;

    /**.
     * 获取信息成功的回调，通知信息会以String的形式透传
     */
    public static final int CALLBACK_CODE_GET_NOTICE_SUCCESS = 20000;

    /**.
     * 获取信息失败的回调.
     */
    public static final int CALLBACK_CODE_GET_NOTICE_FAIL = 20100;

    /**.
     * 弹窗关闭的回调.
     */
    public static final int CALLBACK_CODE_ClOSE_CONFIRM = 50100;

    /**.
     * 登录成功回调，可通过callback获取到token.
     */
    public static final int CALLBACK_CODE_LOGIN_SUCCESS = 60000;


    /**.
     * 暂停时的回调.
     */
    public static final int CALLBACK_CODE_ON_STOP = 500;

    /**.
     * 恢复时的回调.
     */
    public static final int CALLBACK_CODE_ON_RESUME = 600;

    /**.
     * 场景事件回调，可以通过cb获取场景事件类型。
     */
    public static final int CALLBACK_CODE_SCENE_EVENT = 70000;

    /**
     * 以国内版初始化
     *
     * @param activity 宿主
     * @param clientId clientId
     */
    public static void init(Activity activity, String clientId) {
        initSdk(activity, clientId);
    }

    /**
     * 指定国内或国际版
     *
     * @param activity 宿主
     * @param clientId clientId
     * @param isCN true：国内版，false：国际版
     */
    public static void init(Activity activity, String clientId, boolean isCN) {
        initSdk(activity, clientId, isCN);
    }

    /**
     * 初始化游戏内部的moment回调函数.
     *
     * @param callback 回调函数
     */
    public static void setCallback(TapMomentCallback callback) {
        // Only events raised after this call reach the new listener, and init reports INIT_SUCCESS
        // or INIT_FAIL only to a listener already set, so call this before init.
        tapMomentListener = callback;
    }

    /**
     *
     * 打开Moment页面
     *
     * @param orientation 屏幕方向
     */
    public static void open(int orientation) {
        // Goes through the private openTapMoment(Config), which checks init and opens the common
        // type with no data and no params.
        Config config = new Config();
        config.orientation = orientation;
        openTapMoment(config);
    }

    /**
     * 直接打开对应的界面，比如说指定跳到某个用户的界面，某个场景的界面
     *
     * @param orientation 屏幕方向
     * @param page 界面路由的前缀
     * @param params 界面需要的参数
     */
    public static void directlyOpen(int orientation, String page, Map<String, String> params) {
        if (page.equals(Page.PAGE_SHORT_CUT)) {
            openSceneEntry(orientation, params.get(Page.PAGE_SCENE_ID_EXTRA_PARAM));
        } else if (page.equals(Page.PAGE_USER)) {
            openUserCenter(orientation, params.get(Page.PAGE_USER_ID_EXTRA_PARAM));
        } else {
            // Any other string is rejected, including a prefix with an id appended.
            throw new IllegalArgumentException("unsupported page type");
        }
    }


    /**
     * 打开场景页入口
     *
     * @param orientation 屏幕方向
     * @param sceneId 场景id
     */
    public  static void openSceneEntry(int orientation, String sceneId) {
        Config config = new Config();
        config.orientation = orientation;
        checkInit();
        JSONObject data = new JSONObject();
        try {
            // A missing map entry gives a null sceneId, and JSONObject.put with a null value
            // leaves "id" out, so the payload is then {}.
            data.put("id", sceneId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The id travels in the params slot while data stays null, so the bundle carries data ""
        // and params {"id":...}.
        openTapMoment(config, MOMENT_TYPE_SCENE_ENTRY, null, data);
    }


    /**
     * 打开个人中心页（可以用于查找指定用户）
     *
     * @param orientation 屏幕方向
     * @param id 个人id
     */
    public  static void openUserCenter(int orientation, String id) {
        checkInit();
        Config config = new Config();
        config.orientation = orientation;
        Log.d("moment", "openUserMoment id = " +id);

        JSONObject data = new JSONObject();
        try {
            data.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Same layout as the scene entry: data is empty and params holds {"id": id}.
        openTapMoment(config, MOMENT_TYPE_USER_DOMAIN, null, data);
    }


    /**
     * 打开视频发送功能
     *
     * @param orientation 屏幕方向
     */
    public static void publishVideo(int orientation, String[] videoPaths, String title, String description ) {
        checkInit();
        Config config = new Config();
        config.orientation = orientation;
        // Keys with nothing to send are left out instead of being sent empty. For example, an
        // empty title and a null description give a payload with only video_paths, or {} if no
        // path is accepted.
        JSONArray validPaths = FilePicker.getFileValidPathArray(videoPaths, activityWeakReference.get());
        JSONObject data = new JSONObject();
        try {
            if (validPaths != null && validPaths.length() > 0) {
                data.put("video_paths", validPaths);
            }
            if (title != null && title.length() > 0){
                data.put("title", title);
            }
            if (description != null && description.length() > 0) {
                data.put("desc", description);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The payload goes as data with no params, unlike the scene and user pages.
        openTapMoment(config, MOMENT_TYPE_PUBLISH_VIDEO, data);
    }

    /**
     * Same as the overload above, but cover images also go under image_paths, the key
     * publishMoment uses for pictures.
     */
    public  static void publishVideo(int orientation, String[] videoPaths, String[] coverPaths,
                                     String title, String description ) {
        checkInit();
        Config config = new Config();
        config.orientation = orientation;
        JSONArray validVideoPaths = FilePicker.getFileValidPathArray(videoPaths, activityWeakReference.get());
        JSONArray validCoverPaths = FilePicker.getFileValidPathArray(coverPaths, activityWeakReference.get());
        JSONObject data = new JSONObject();

        try {
            if (validVideoPaths != null && validVideoPaths.length() > 0) {
                data.put("video_paths", validVideoPaths);
            }
            if (validCoverPaths != null && validCoverPaths.length() > 0) {
                data.put("image_paths", validCoverPaths);
            }
            if (title != null && title.length() > 0){
                data.put("title", title);
            }
            if (description != null && description.length() > 0) {
                data.put("desc", description);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        openTapMoment(config, MOMENT_TYPE_PUBLISH_VIDEO, data);
    }

    /**
     * 进入图文发送
     *
     * @param orientation 屏幕方向
     * @param paths 图片地址
     * @param label  说明文字
     */
    public static void publish(int orientation, String[] paths, String label) {
        Config config = new Config();
        config.orientation = orientation;
        // Delegates to publishMoment, which does the init check and payload building.
        publishMoment(config, paths, label);
    }

    /**
     * 关闭TapMoment, cancel事件
     */
    public static void close() {
        closeMoment();
    }

    /**
     * 关闭TapMoment带有二次确认窗口.
     *
     * @param title 确认弹窗标题
     * @param content 确认弹窗内容
     */
    public static void closeWithConfirmWindow(String title, String content) {
        closeMoment(title, content);
    }

    /**
     * 获取通知信息.
     */
    public static void fetchNotification() {
        getNoticeData();
    }

    private static void initSdk(Activity activity, String clientId) {
        // The two-argument form always selects the domestic version.
        initSdk(activity, clientId, true);
    }

    private static void initSdk(Activity activity, String clientId, boolean isCN) {
        // The region flag is stored even when this init fails because the activity is null.
        TapMoment.isCN = isCN;
        // A null activity fails with INIT_FAIL and returns early, so clientId, the Activity
        // reference and any earlier registrations stay as they were.
        if (activity == null) {
            if (tapMomentListener != null) {
                tapMomentListener.onCallback(CALLBACK_CODE_INIT_FAIL, "invalid activity");
            }
            return;
        }
        activityWeakReference = new WeakReference<Activity>(activity);
        // The Skynet client and the platform setup run again on every successful init call.
        initSkynet();
        TapTapMomentPlatform.init(activity);



        TapMoment.clientId = clientId;
        // 监听Activity生命周期

        // A later init replaces the callbacks of the one before, so each event is reported once.
        if (lifecycleCallbacks != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only the Activity reported by TapTapMomentPlatform is tracked, so resumes and
                // pauses of other activities in the app are ignored.
                if (activity == TapTapMomentPlatform.getActivity()) {
                    if (tapMomentListener != null) {
                        tapMomentListener.onCallback(CALLBACK_CODE_ON_RESUME, "");
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // A pause, not a stop, is what gets reported as CALLBACK_CODE_ON_STOP.
                if (activity == TapTapMomentPlatform.getActivity()) {
                    if (tapMomentListener != null) {
                        tapMomentListener.onCallback(CALLBACK_CODE_ON_STOP, "");
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);

        // As with the lifecycle callbacks, the receiver is cleared and then registered again on
        // every successful init.
        SimpleLocalBroadcastManager.getInstance().unRegisterReceiver();
        SimpleLocalBroadcastManager.getInstance().registerReceiver(new SimpleLocalBroadcastManager.BroadcastReceiver() {
            @Override
            public void onReceive(String action, Map<String, String> params) {
                // A null action or a missing listener drops the event, and unknown actions fall to
                // default and are ignored.
                if (action == null) {
                    return;
                }
                if (tapMomentListener == null) {
                    return;
                }
                switch (action) {
                    case TAP_MOMENT_APPEAR_ACTION:
                        tapMomentListener.onCallback(CALLBACK_CODE_MOMENT_APPEAR, "");
                        break;
                    case TAP_MOMENT_DISAPPEAR_ACTION:
                        tapMomentListener.onCallback(CALLBACK_CODE_MOMENT_DISAPPEAR, "");
                        break;
                    case TAP_MOMENT_PUBLISH_SUCCESS_ACTION:
                        tapMomentListener.onCallback(CALLBACK_CODE_PUBLISH_SUCCESS, "");
                        break;
                    case TAP_MOMENT_PUBLISH_FAIL_ACTION:
                        tapMomentListener.onCallback(CALLBACK_CODE_PUBLISH_FAIL, "");
                        break;
                    case TAP_MOMENT_PUBLISH_CANCEL_ACTION:
                        tapMomentListener.onCallback(CALLBACK_CODE_PUBLISH_CANCEL, "");
                        break;
                    case TAP_MOMENT_CLOSE_CANCEL_ACTION:
                        tapMomentListener.onCallback(CALLBACK_CODE_ClOSE_CANCEL, "");
                        break;
                    case TAP_MOMENT_CLOSE_CONFIRM_ACTION:
                        tapMomentListener.onCallback(CALLBACK_CODE_ClOSE_CONFIRM, "");
                        break;
                    case TAP_MOMENT_LOGIN_SUCCESS_ACTION:
                        // Only login and scene events forward a value from params, namely the
                        // token and the event name. All other actions pass an empty string.
                        tapMomentListener.onCallback(CALLBACK_CODE_LOGIN_SUCCESS, params.get("token"));
                        break;
                    case TAP_MOMENT_SCENE_EVENT_ACTION:
                        tapMomentListener.onCallback(CALLBACK_CODE_SCENE_EVENT, params.get("event"));
                        break;
                    default:
                            break;
                }
            }
        });

        // INIT_SUCCESS is sent last, after both registrations, so a listener reacting to it
        // already receives lifecycle and broadcast events.
        if (tapMomentListener != null) {
            tapMomentListener.onCallback(CALLBACK_CODE_INIT_SUCCESS, "");
        }
    }

    private static void initSkynet() {

        // Built with default settings and registered under SDK_NAME with an empty base URL.
        TdsHttp.Client httpClient =  TdsHttp.newClientBuilder().build();

        TdsApiClient apiClient = new TdsApiClient.Builder()
                .baseUrl("")
                .tdsClient(httpClient)
                .build();
        Skynet.getInstance().registerTdsClient(SDK_NAME, apiClient);
    }


    private static XUAParams makeCommonHeaders(){
       GUIDHelper.INSTANCE.init(activityWeakReference.get());
       return XUAParams.getCommonXUAParams(SDK_NAME, SDK_VERSION, SDK_VERSION_NAME);
    }

    private static void getNoticeData() {
        // forceRefresh is true, so whenever XDSDK is present every fetch asks it for a refreshed
        // token.
        model.getAccessToken(true, new TapTapMomentModel.GetTapTokenListener() {
            @Override
            public void onSuccess(String token) {
                // The token string must parse as JSON into AccessToken. A null clientId (no
                // successful init) fails with "invalid token or clientId" and sends no request.
                if (token != null && clientId != null) {
                    AccessToken accessToken = null;
                    try {
                        accessToken = new AccessToken(token);
                    } catch (JSONException e) {
                        // On a parse error the listener first gets NOTICE_FAIL, then the exception
                        // is rethrown from onSuccess as a RuntimeException.
                        if (tapMomentListener != null) {
                            tapMomentListener.onCallback(CALLBACK_CODE_GET_NOTICE_FAIL, "invalid token");
                        }
                        throw  new RuntimeException(e);
                    }
                    sendNoticeRequest(accessToken);
                } else if (tapMomentListener != null) {
                    tapMomentListener.onCallback(CALLBACK_CODE_GET_NOTICE_FAIL, "invalid token or clientId");
                }
            }

            @Override
            public void onFail(FlowException e) {
                if (tapMomentListener != null) {
                    tapMomentListener.onCallback(CALLBACK_CODE_GET_NOTICE_FAIL, e.getMessage());
                }
            }
        });
    }

    private static void sendNoticeRequest(AccessToken accessToken) {

        // Each fetch passes a new listener to NoticeHandler.getInstance, and startObserverNotice
        // uses the clientId stored by init.
        NoticeHandler.getInstance(new NoticeHandler.NoticeListener() {
            @Override
            public  void  onGetNoticeSuccess(String info) {
                if (tapMomentListener != null) {
                    tapMomentListener.onCallback(CALLBACK_CODE_GET_NOTICE_SUCCESS, info);
                }
            }

            @Override
            public void  onGetNoticeFail(String error) {
                if (tapMomentListener != null) {
                    tapMomentListener.onCallback(CALLBACK_CODE_GET_NOTICE_FAIL, error);
                }
            }
        }).startObserverNotice(clientId, accessToken);
    }

    /**
     * Carries the orientation into the bundle, starting at ORIENTATION_DEFAULT (-1) unless a
     * caller sets it.
     */
    public static class Config {
        public int orientation = ORIENTATION_DEFAULT;

        public void  setOrientation(int orientation) {
            this.orientation = orientation;
        }

    }

    public static int ORIENTATION_SENSOR = 2;
    public static int ORIENTATION_PORTRAIT = 1;
    public static int ORIENTATION_LANDSCAPE = 0;
    public static int ORIENTATION_DEFAULT = -1;

     /**
      * The show_type values come from MomentComponent, one per kind of screen the dialog can show.
      */
     static int MOMENT_TYPE_COMMON = MomentComponent.COMMON.type;
     static int MOMENT_TYPE_PUBLISH_CONTENT = MomentComponent.MOMENT.type;
     static int MOMENT_TYPE_PUBLISH_VIDEO = MomentComponent.VIDEO.type;
     static int MOMENT_TYPE_USER_DOMAIN = MomentComponent.USER.type;

     static int MOMENT_TYPE_SCENE_ENTRY = MomentComponent.SCENE.type;

    private static void openTapMoment(Config config){
        checkInit();
        openTapMoment(config, MOMENT_TYPE_COMMON, null);
    }

    /**
     * 宿主端可打开图文发布页
     */
    public static void publishMoment(Config config, String[] paths, String label) {
        checkInit();
        // Same omission rule as publishVideo: image_paths and content are added only when they
        // have something to send.
        JSONArray validPaths = FilePicker.getFileValidPathArray(paths, activityWeakReference.get());
        JSONObject data = new JSONObject();
        try {
            if (validPaths != null && validPaths.length() > 0) {
                data.put("image_paths", validPaths);
            }

            if (label != null && label.length() > 0) {
                data.put("content", label);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        openTapMoment(config, MOMENT_TYPE_PUBLISH_CONTENT, data);
    }


    /**
     * Unlike openUserCenter, the id goes under the key tap_id instead of id.
     */
    static  void openUserMomentById(Config config, String id) {
        Log.d("moment", "openUserMomentById id = " + id);
        checkInit();
        JSONObject data = new JSONObject();
        try {
            data.put("tap_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        openTapMoment(config, MOMENT_TYPE_USER_DOMAIN, null, data);
    }

    /**
     * The three-argument form never sends params.
     */
    private static void openTapMoment(Config config, int type, JSONObject data) {
        openTapMoment(config, type, data, null);
    }

    /**
     * "data" is never absent: a null payload is sent as an empty string. "params" is added only
     * when params is non-null. Every caller runs checkInit first, so client_id is the value given to
     * init.
     */
    private static void openTapMoment(Config config, int type, JSONObject data, JSONObject params) {
        Bundle bundle = new Bundle();
        bundle.putString("type", "moment");
        bundle.putString("client_id", TapMoment.clientId);
        bundle.putInt("orientation", config.orientation);
        bundle.putInt("show_type", type);
        bundle.putString("data", data == null ? "" : data.toString());
        if (params != null) {
            bundle.putString("params", params.toString());
        }


        TapTapMomentPlatform.showMomentDialog(bundle);
    }

    private static void closeMoment() {
        // If the dialog is not showing yet, the close is queued with setMomentShowCallback and
        // runs when it appears. The BottomSheet is dismissed before the dialog in both branches.
        if (TapTapMomentPlatform.isShowing()) {
            BottomSheet.dismissWhenShow();
            TapTapMomentPlatform.closeMomentDialog();
        } else {
            TapTapMomentPlatform.setMomentShowCallback(new Runnable() {
                @Override
                public void run() {
                    BottomSheet.dismissWhenShow();
                    TapTapMomentPlatform.closeMomentDialog();
                }
            });
        }
    }

    private static void closeMoment(String title, String content) {
        // An empty or null title or content falls back to localized resources, while both button
        // labels are always localized.
        Alert alert = Alert.newInstance(
                TextUtils.isEmpty(title) ? UIUtils.getLocalizedString(activityWeakReference.get(), R.string.dialog_title) : title,
                TextUtils.isEmpty(content) ? UIUtils.getLocalizedString(activityWeakReference.get(), R.string.dialog_content) : content,
                UIUtils.getLocalizedString(activityWeakReference.get(), R.string.dialog_confirm),
                UIUtils.getLocalizedString(activityWeakReference.get(), R.string.dialog_cancel),
                false,
                new Alert.ClickStub() {
                    @Override
                    public void onPositive() {
                        super.onPositive();
                        // The confirm broadcast, turned into CALLBACK_CODE_ClOSE_CONFIRM by the
                        // init receiver, goes out before the close, which then follows
                        // closeMoment's show-or-defer rule.
                        SimpleLocalBroadcastManager.getInstance().sendBroadcast(TAP_MOMENT_CLOSE_CONFIRM_ACTION);
                        closeMoment();
                    }

                    @Override
                    public void onNegative() {
                        super.onNegative();
                        // Cancel only broadcasts, and the moment dialog stays open.
                        SimpleLocalBroadcastManager.getInstance().sendBroadcast(TAP_MOMENT_CLOSE_CANCEL_ACTION);
                    }
                }
        );

        // The alert is shown on the host Activity's platform FragmentManager, at once if the
        // dialog is up or else when it appears.
        if (TapTapMomentPlatform.isShowing()) {
            alert.show(activityWeakReference.get().getFragmentManager(), Alert.TAG);
        } else {
            TapTapMomentPlatform.setMomentShowCallback(new Runnable() {
                @Override
                public void run() {
                    alert.show(activityWeakReference.get().getFragmentManager(), Alert.TAG);
                }
            });
        }
    }

    /**
     * 校验是否已初始化且宿主Activity仍有效.
     */
    private static void checkInit() {
        // Both a stored reference and a client id are required, so open calls throw until an init
        // with a non-null activity and a non-null clientId has run.
        if (activityWeakReference == null || clientId == null) {
            throw new RuntimeException("please init first");
        }
        Activity activity = activityWeakReference.get();
        // The host Activity may be collected after a successful init, and that case is reported
        // separately from not having called init.
        if (activity == null) {
            throw new RuntimeException("invalid activity setting");
        }
    }

    public static String getSdkVersion() {
        return SDK_VERSION_NAME;
    }

    /**
     * Every event arrives as a code plus a string. The string is empty for UI events, a message
     * for failures, the token for login, the event for scenes and the info text for notices.
     */
    public interface TapMomentCallback {
        /**
         * 根据callback处理对应的结果.
         *
         * @param code 回调code
         * @param cb 返回内容，或者报错信息
         */
        void onCallback(int code, String cb);
    }



    /**
     * Route prefixes matched with equals in directlyOpen, and the map keys it reads the ids from.
     */
    public static class Page {
        public static final String PAGE_SHORT_CUT = "tap://moment/scene/";
        public static final String PAGE_USER = "tap://moment/user/";

        public static final String PAGE_USER_ID_EXTRA_PARAM = "user_id";
        public static final String PAGE_SCENE_ID_EXTRA_PARAM = "scene_id";
    }
}
