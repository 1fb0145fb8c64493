/*
 * Sends one JSON HTTP request through an API client shared across requests and looked up by name,
 * with per-call session and signing headers and a set of device and app query parameters built
 * once. The constructor resolves the client and the common parameters, then execute chooses GET or
 * POST. The call runs on an io scheduler and its result comes back on the Android main thread,
 * where the body is parsed into a JSONObject for the Listener or reduced to a code and message for
 * the ErrorListener. The client must already be registered under the same name by
 * NetUtil.initSkyNet.
 */
package com.tapsdk.friends.net;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.friends.TDSFriendCommonCore;
import com.tapsdk.friends.TDSFriendsPlatform;
import com.tapsdk.friends.constants.Constants;
import com.tapsdk.friends.utils.LogUtil;
import com.tds.common.entities.TapConfig;
import com.tds.common.localize.LocalizeManager;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.net.exception.ServerException;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;
import com.tds.common.utils.CommonUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tds.androidx.annotation.Nullable;

/**
 * 支持发送header的 request
 */
public class JsonWithHeadRequest {
    /**
     * Shared by every request and filled only on the first construction, so later changes to the
     * device or activity are not picked up.
     */
    private static HashMap<String, String> commonParams;
    /**
     * Shared across requests and stays null while no client is registered under the name, so each
     * new construction looks it up again.
     */
    private static TdsApiClient tdsApiClient;
    //默认发送post请求
    private int method = METHOD_POST;

    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;

    private final String url;

    private final Listener<JSONObject> listener;

    private final ErrorListener errorListener;

    private final JSONObject params;

    public JsonWithHeadRequest(int method, String url, @Nullable JSONObject params,
                               Listener<JSONObject> listener, ErrorListener errorListener) {
        initApiClient();
        initCommonParams();

        this.url = url;
        this.method = method;
        this.params = params;
        // A null body always forces GET, even when METHOD_POST was asked for, so the POST
        // constructor with null params also sends a GET.
        if (this.params == null) {
            this.method = METHOD_GET;
        }
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public JsonWithHeadRequest(String url, @Nullable JSONObject params,
                               Listener<JSONObject> listener, ErrorListener errorListener) {
        this(METHOD_POST, url, params, listener, errorListener);
    }

    public JsonWithHeadRequest(String url, Listener<JSONObject> listener, ErrorListener errorListener) {
        this(METHOD_GET, url, null, listener, errorListener);
    }

    /**
     * Returns at once, and the subscription later invokes listener or errorListener on the main
     * thread. Headers are built here rather than in the constructor, so the timestamp in the
     * signature is taken when the call is made.
     */
    public void execute() {
        LogUtil.logd("send request " + " url = " + url + " params = " + params
                + "\ncommonParams" + commonParams);

        if (method == METHOD_GET) {
            tdsApiClient.getAsync(url, commonParams, getHeaders())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String response) {
                            LogUtil.logd("request " + url + " response = " + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (listener != null) {
                                    listener.onResponse(jsonObject);
                                }
                            } catch (JSONException e) {
                                // A response that is not valid JSON is reported as code -1 with
                                // "invalid json", and the listener is not called.
                                if (errorListener != null) {
                                    errorListener.onErrorResponse(-1, "invalid json");
                                }
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            if (throwable instanceof ServerException) {
                                ServerException serverThrowable
                                        = (ServerException) throwable;
                                LogUtil.logd("request  " + url + " error statusCode= "
                                        + serverThrowable.statusCode + " msg = "
                                        + serverThrowable.responseBody);
                                // Starts from the HTTP status and the exception message, then
                                // prefers the code and error fields of a JSON body. A body
                                // {"code":600,"error":"x"} reports (600, "x"), and a non-JSON body
                                // such as "oops" keeps the status code and reports the raw text.
                                // If code parses but error is missing, the body's code is kept and
                                // the raw body becomes the message.
                                if (errorListener != null) {
                                    String msg = serverThrowable.message;
                                    int code = serverThrowable.statusCode;
                                    if (!TextUtils.isEmpty(serverThrowable.responseBody)) {
                                        try {
                                            JSONObject jsonObject
                                                    = new JSONObject(serverThrowable.responseBody);
                                            code = jsonObject.getInt("code");
                                            msg = jsonObject.getString("error");
                                        } catch (JSONException e) {
                                            msg = serverThrowable.responseBody;
                                        }
                                    }
                                    errorListener.onErrorResponse(code, msg);
                                }
                            } else {
                                LogUtil.logd("request  " + url + " error "
                                        + throwable.getMessage());
                                // A failure without a server response reports -1 on the GET path,
                                // with an empty string when the throwable has no message.
                                if (errorListener != null) {
                                    errorListener.onErrorResponse(-1,
                                            throwable.getMessage() == null ? "" : throwable.getMessage());
                                }
                            }

                        }
                    });

        } else {
            //默认发送post request
            tdsApiClient.postAsync(url, commonParams, getHeaders(), params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String response) {
                            LogUtil.logd("request " + url + " response = " + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (listener != null) {
                                    listener.onResponse(jsonObject);
                                }
                            } catch (JSONException e) {
                                if (errorListener != null) {
                                    errorListener.onErrorResponse(-1,
                                            "invalid json");
                                }
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            if (throwable instanceof ServerException) {
                                ServerException serverThrowable
                                        = (ServerException) throwable;
                                LogUtil.logd("request  " + url + " error statusCode= "
                                        + serverThrowable.statusCode + " msg = "
                                        + serverThrowable.responseBody);
                                if (errorListener != null) {
                                    String msg = serverThrowable.message;
                                    int code = serverThrowable.statusCode;
                                    if (!TextUtils.isEmpty(serverThrowable.responseBody)) {
                                        try {
                                            JSONObject jsonObject
                                                    = new JSONObject(serverThrowable.responseBody);
                                            code = jsonObject.getInt("code");
                                            msg = jsonObject.getString("error");
                                        } catch (JSONException e) {
                                            msg = serverThrowable.responseBody;
                                        }
                                    }
                                    errorListener.onErrorResponse(code, msg);
                                }
                            } else {
                                LogUtil.logd("request  " + url + " error = " + throwable.getMessage());
                                // Unlike the GET path, a failure without a server response reports
                                // Constants.COMMON_ERROR_CODE.OTHER instead of -1.
                                if (errorListener != null) {
                                    errorListener.onErrorResponse(Constants.COMMON_ERROR_CODE.OTHER, throwable.getMessage() == null ? "" : throwable.getMessage());
                                }
                            }
                        }
                    });
        }


    }

    /**
     * 初始化apiClient
     */
    private void initApiClient() {
        // The lookup runs only while the field is null. The name must match the one
        // NetUtil.initSkyNet registers, or only an error is logged and tdsApiClient stays null.
        if (tdsApiClient == null) {
            tdsApiClient = Skynet.getInstance().getTdsApiClient("TDSFriendsSDK");
            if (tdsApiClient == null) {
                LogUtil.loge("sdk not init before send request");
            }
        }
    }

    /**
     * Built fresh for each call, and the session token header is added only while a user is logged
     * in. X-LC-Sign is the lowercase MD5 hex of the current millisecond time joined to the client
     * token, then a comma and that same time, e.g. time 1000 gives md5("1000" + token) + ",1000".
     * Connection: close asks the server not to keep the connection alive.
     */
    private Map<String, String> getHeaders() {
        Map<String, String> params = new HashMap<>();
        if (TDSFriendsPlatform.getInstance().hasLogin()) {
            params.put("X-LC-Session", TDSUser.getCurrentUser().getSessionToken());
        }
        params.put("Connection", "close");

        TapConfig tapConfig = TDSFriendCommonCore.getInstance().getTapConfig();
        params.put("X-LC-Id", tapConfig.clientId);
        long ms = System.currentTimeMillis();
        params.put("X-LC-Sign", CommonUtils.getMD5((ms + tapConfig.clientToken).getBytes(StandardCharsets.UTF_8)).toLowerCase(Locale.US)
                + "," + ms);
        params.put("Content-Type", "application/json");

        params.put("lang", LocalizeManager.getPreferredLanguageString());
        return params;
    }

    /**
     * The early return keeps later requests from rebuilding the static map. Device fields always
     * go in, but pkg_name, app_ver and app_ver_code are added only if an activity is available on
     * that first call. A failure while reading package info is logged and leaves only the device
     * fields.
     */
    private void initCommonParams() {
        if (commonParams != null) {
            return;
        }
        commonParams = new HashMap<>();

        int os = Build.VERSION.SDK_INT;
        String brand = Build.BRAND;
        String mod = Build.MODEL;
        commonParams.put("sdk_ver", "3.7.0");
        commonParams.put("pt", "Android");
        commonParams.put("os", "" + os);
        commonParams.put("brand", brand);
        commonParams.put("mod", mod);

        try {
            Activity activity = TDSFriendsPlatform.getInstance().getActivity();
            if (activity != null) {
                String packageName = activity.getPackageName();
                PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                String versionName = pi.versionName;
                int versionCode = pi.versionCode;
                commonParams.put("pkg_name", packageName);
                commonParams.put("app_ver", versionName);
                commonParams.put("app_ver_code", "" + versionCode);
            }
        } catch (Throwable throwable) {
            LogUtil.loge("init common params fail error = " + throwable.getMessage());
        }
    }


    /**
     * Gets an HTTP or body-derived code, -1 for invalid JSON or GET transport errors, or
     * Constants.COMMON_ERROR_CODE.OTHER for POST transport errors.
     */
    public interface ErrorListener {
        void onErrorResponse(int code, String msg);
    }

    public interface Listener<T> {
        /**
         * Called with a response that has been parsed into the requested type.
         */
        void onResponse(T response);
    }

}
