/*
 * Sends authenticated HTTPS GET requests to an RTC backend and turns the replies into typed
 * results. initialize stores the app id, key and device id that request puts into every URL and
 * header, so the other calls depend on it having run. Each public method fills a query map and
 * calls request, which blocks until the body arrives. When called from the main thread, request
 * moves the network call onto a private HandlerThread. Non-200 statuses, IO failures and JSON
 * errors all surface as TapNetException.
 */
package com.taptap.taprtc.net;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.taptap.taprtc.DeviceID;
import com.taptap.taprtc.RoomID;
import com.taptap.taprtc.UserID;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TapRTCSyncRequestImpl implements TapRTCSyncRequest {
  /**
   * Used as OkHttp's callTimeout, which bounds the whole call (connect, write and read) and so
   * also bounds how long request can block.
   */
  private static final long TIMEOUT_MS = 5000;

  private final String hostUrl;
  private final OkHttpClient httpClient;
  /**
   * Used only when request is called from the main thread.
   */
  private final Handler requestHandler;

  private String appId;
  private String appKey;
  private String deviceId;

  public TapRTCSyncRequestImpl(String hostUrl) {
    this.hostUrl = hostUrl;
    httpClient = new OkHttpClient.Builder()
        .callTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build();
    HandlerThread requestThread = new HandlerThread("TapRTC Http");
    // The thread is started before getLooper is called, because getLooper returns null for a
    // thread that has not been started.
    requestThread.start();
    requestHandler = new Handler(requestThread.getLooper());
  }

  // Block to acquire response form okhttp3.
  private String request(String api,
                         Map<String, String> headers,
                         Map<String, String> queryParams) throws TapNetException {
    HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
        .scheme("https")
        .host(hostUrl)
        .addPathSegment("rtc")
        .addPathSegment("v1")
        .addPathSegments(api)
        .addQueryParameter("deviceId", deviceId)
        .addQueryParameter("provider", "GME");
    // Caller parameters go after the two fixed ones. A null map adds none.
    if (queryParams != null) {
      for (String key : queryParams.keySet()) {
        urlBuilder.addQueryParameter(key, queryParams.get(key));
      }
    }
    // OkHttp rejects null header values, so appId and appKey must already be set by initialize.
    Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build())
        .addHeader("X-LC-Id", appId)
        .addHeader("X-LC-Key", appKey)
        .get();
    if (headers != null) {
      for (String key : headers.keySet()) {
        requestBuilder.addHeader(key, headers.get(key));
      }
    }
    final Call call = httpClient.newCall(requestBuilder.build());
    final Response[] response = new Response[1];
    // Android forbids network I/O on the main thread. Main-thread callers still block, but execute
    // runs on the request thread.
    boolean onMainThread = Looper.myLooper() == Looper.getMainLooper();
    if (!onMainThread) {
      // Run request on current thread.
      try {
        response[0] = call.execute();
      } catch (IOException ex) {
        throw new TapNetException(ex);
      }
    } else {
      // Run request on request thread.
      final ConditionVariable block = new ConditionVariable();
      final IOException[] ioException = new IOException[1];
      requestHandler.post(() -> {
        try {
          response[0] = call.execute();
        } catch (IOException ex) {
          ioException[0] = ex;
        }
        // The variable is opened after either a response or an IOException, so the waiting thread
        // is released in both cases.
        block.open();
      });
      block.block(); // Block current thread.
      if (ioException[0] != null) {
        throw new TapNetException(ioException[0]);
      }
    }
    // Any status other than exactly 200, including other 2xx codes, counts as a failure. The
    // response is closed to release its connection before throwing.
    if (response[0].code() != HttpURLConnection.HTTP_OK) {
      response[0].close();
      throw new TapNetException(response[0].code(), response[0].message());
    }
    try {
      // A missing body becomes a NullPointerException here, which is wrapped like any read
      // failure.
      return Objects.requireNonNull(response[0].body()).string();
    } catch (Exception ex) {
      throw new TapNetException(ex);
    }
  }

  @Override
  public InitResult initialize(String appId,
                               String appKey,
                               UserID userID,
                               DeviceID deviceID) throws TapNetException {
    // These fields are assigned before the request, because request reads all three of them.
    this.appId = appId;
    this.appKey = appKey;
    this.deviceId = deviceID.value();
    Map<String, String> queryParams = new HashMap<>();
    queryParams.put("userId", userID.value());
    // Calls rtc/v1/sdkAppId and expects a JSON object with string fields providerId and userId. A
    // missing field raises JSONException.
    String response = request("sdkAppId", null, queryParams);
    JSONObject jsonObject;
    try {
      jsonObject = new JSONObject(response);
    } catch (JSONException e) {
      throw new TapNetException(e);
    }
    try {
      return new InitResult(jsonObject.getString("providerId"), jsonObject.getString("userId"));
    } catch (JSONException e) {
      throw new TapNetException(e);
    }
  }

  @Override
  public UserID transformOpenID(String openID) throws TapNetException {
    Map<String, String> queryParams = new HashMap<>();
    queryParams.put("userId", openID);
    String response = request("room/convertUser", null, queryParams);
    // The raw body text is taken as the user id; it is not parsed as JSON.
    return new UserID(response);
  }

  @Override
  public JoinRoomResult acquireRoomToken(UserID userID,
                                         RoomID roomID,
                                         String gameToken) throws TapNetException {
    Map<String, String> queryParams = new HashMap<>();
    queryParams.put("userId", userID.value());
    // The game token travels as the authBuffer query parameter. The reply's authBuffer and roomId
    // become the JoinRoomResult.
    queryParams.put("authBuffer", gameToken);
    queryParams.put("roomId", roomID.value());
    String response = request("room/token", null, queryParams);
    JSONObject jsonObject;
    try {
      jsonObject = new JSONObject(response);
    } catch (JSONException e) {
      throw new TapNetException(e);
    }
    try {
      return new JoinRoomResult(
          jsonObject.getString("authBuffer"),
          jsonObject.getString("roomId")
      );
    } catch (JSONException e) {
      throw new TapNetException(e);
    }
  }
}
