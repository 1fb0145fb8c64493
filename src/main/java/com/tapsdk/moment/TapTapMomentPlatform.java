package com.tapsdk.moment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tapsdk.moment.utils.SimpleLocalBroadcastManager;
import com.tds.common.net.util.HostReplaceUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the moment UI: a full-screen dialog over the game's activity with the moments page in a
 * WebView. The bundle's values reach the page as the query of its URL. The page reports through
 * the bridge object BRIDGE_NAME: sendEvent(event, paramsJson) broadcasts
 * "event.moment.taptap.action" with the params ("appear" once it shows, "publish_success",
 * "publish_fail", "publish_cancel", "login_success" {token}, "scene_event" {event}); the event
 * "disappear" closes the UI, and every close broadcasts the disappear action.
 */
public class TapTapMomentPlatform {
    public static final String BASE_URL_CN = "https://tds-moment.cn.tapapis.com";
    public static final String BASE_URL_GLOBAL = "https://tds-moment.ap.tapapis.com";
    static final String PAGE_PATH = "/moment/sdk";
    static final String BRIDGE_NAME = "TapMomentBridge";
    private static final String ACTION_SUFFIX = ".moment.taptap.action";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static WeakReference<Activity> activityRef;
    private static Dialog dialog;
    private static Runnable showCallback;

    public static void init(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public static Activity getActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    /**
     * The built-in base of the edition TapMoment was initialised with, through HostReplaceUtil.
     */
    static String getBaseUrl() {
        return HostReplaceUtil.getInstance().getReplacedHost(TapMoment.isCN ? BASE_URL_CN : BASE_URL_GLOBAL);
    }

    /**
     * Replaces the UI that is open, if any, with one showing the page for this bundle.
     */
    public static void showMomentDialog(Bundle bundle) {
        closeMomentDialog();
        Uri.Builder url = Uri.parse(getBaseUrl() + PAGE_PATH).buildUpon();
        for (String key : bundle.keySet()) {
            url.appendQueryParameter(key, String.valueOf(bundle.get(key)));
        }
        final WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);

        final Dialog shown = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        shown.setContentView(webView);
        shown.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                Runnable callback = showCallback;
                showCallback = null;
                if (callback != null) {
                    callback.run();
                }
            }
        });
        shown.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (dialog == shown) {
                    dialog = null;
                }
                webView.destroy();
                SimpleLocalBroadcastManager.getInstance().sendBroadcast(TapMoment.TAP_MOMENT_DISAPPEAR_ACTION);
            }
        });
        dialog = shown;
        shown.show();
        webView.loadUrl(url.build().toString());
    }

    public static boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public static void closeMomentDialog() {
        Dialog shown = dialog;
        dialog = null;
        if (shown != null && shown.isShowing()) {
            shown.dismiss();
        }
    }

    /**
     * Runs once, when the UI next shows.
     */
    public static void setMomentShowCallback(Runnable callback) {
        showCallback = callback;
    }

    /**
     * The page's side; its calls arrive on a WebView thread and are handled on the main thread.
     */
    static class Bridge {
        @JavascriptInterface
        public void sendEvent(final String event, final String paramsJson) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if ("disappear".equals(event)) {
                        closeMomentDialog();
                        return;
                    }
                    Map<String, String> params = new HashMap<>();
                    try {
                        JSONObject json = new JSONObject(paramsJson == null ? "{}" : paramsJson);
                        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            params.put(key, json.optString(key));
                        }
                    } catch (JSONException ignored) {
                    }
                    SimpleLocalBroadcastManager.getInstance().sendBroadcast(event + ACTION_SUFFIX, params);
                }
            });
        }
    }
}
