/*
 * Builds the friend module's error value, an immutable code with a debug message and a detail
 * message. Static factories map uninitialised state, bad parameters, rate limits, thrown
 * exceptions and plain strings onto codes from Constants.COMMON_ERROR_CODE. Instances are written
 * out by toJSON or by Gson, and both name the detail field error_description.
 */
package com.tapsdk.friends.exceptions;

import android.text.TextUtils;

import cn.leancloud.LCException;

import com.google.gson.annotations.SerializedName;
import com.tapsdk.friends.constants.Constants;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 错误描述类
 */
public class TDSFriendError implements Serializable {
    public final int code;

    public final String debugMessage;

    //错误详细信息
    @SerializedName("error_description")
    public final String detailMessage;

    public TDSFriendError(int code, String debugMessage, String detailMessage) {
        this.code = code;
        this.debugMessage = debugMessage;
        this.detailMessage = detailMessage;
    }

    /**
     * Writes only code and detailMessage, under the same error_description key Gson uses, and
     * leaves debugMessage out. A JSONException is printed and whatever was put so far is returned,
     * so the output can be partial.
     */
    public String toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("error_description", detailMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static TDSFriendError initOrLoginError() {
        return new TDSFriendError(Constants.COMMON_ERROR_CODE.UNINITIALIZED, "not init or login",
                "you should call init and login before invoke other interface");
    }

    public static TDSFriendError invalidParam(String value) {
        return new TDSFriendError(Constants.COMMON_ERROR_CODE.INVALID_PARAM, "invalid params",
                "this method need a valid string but get " + value);
    }

    public static TDSFriendError invalidParam(Object value) {
        return new TDSFriendError(Constants.COMMON_ERROR_CODE.INVALID_PARAM, "invalid params",
                "this method need a valid params but get " + value);
    }

    @NotNull
    @Override
    public String toString() {
        return "TDSFriendError{" +
                "code=" + code +
                ", debugMessage='" + debugMessage + '\'' +
                ", detailMessage='" + detailMessage + '\'' +
                '}';
    }

    /**
     * Null gives unknownError, and an LCException keeps its own code through lcError. Any other
     * throwable becomes OTHER with its message in both texts, so a throwable without a message
     * reads "throw null".
     */
    public static TDSFriendError throwError(Throwable error) {
        if (error == null) {
            return unknownError();
        }

        if (error instanceof LCException) {
            return lcError((LCException) error);
        }
        return new TDSFriendError(Constants.COMMON_ERROR_CODE.OTHER, "throw " + error.getMessage(), "throw detail = "
                + error.getMessage());
    }

    public static TDSFriendError unknownError() {
        return new TDSFriendError(Constants.COMMON_ERROR_CODE.OTHER, "unknown Error", "unknown error");
    }

    public static TDSFriendError lcError(LCException e) {
        if (e == null) {
            return unknownError();
        }
        return new TDSFriendError(e.getCode(), e.getMessage(), e.getMessage());
    }

    public static TDSFriendError invalidAction(int action, String method) {
        return new TDSFriendError(Constants.COMMON_ERROR_CODE.INVALID_PARAM, "invalid action",
                method + "method need a valid action but get " + action + ", please see doc");
    }

    public static TDSFriendError createError(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return unknownError();
        }

        return new TDSFriendError(Constants.COMMON_ERROR_CODE.OTHER, msg, msg);
    }

    /**
     * An empty or null message returns unknownError, which drops the code passed in and uses OTHER
     * instead. Otherwise the detail text joins both values, e.g. code 5 and msg "busy" give "code
     * = 5 ,msg = busy".
     */
    public static TDSFriendError createError(int code, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return unknownError();
        }

        return new TDSFriendError(code, msg, "code = " + code + " ,msg = " + msg);
    }

    public static TDSFriendError rateError(String error) {
        return new TDSFriendError(Constants.COMMON_ERROR_CODE.RATE_LIMITED, error, error);

    }
}
