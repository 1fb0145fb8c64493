/*
 * Turns a failure into a plain code and message pair; the class does not extend Throwable, so it
 * is handed around as a value rather than thrown. For a ServerException the pair comes from
 * HttpUtil.parseServerException, with -1 mapped to the unknown code; for any other throwable, or
 * when parsing fails, the unknown code is used.
 */
package com.tapsdk.payment.exceptions;

import android.util.Pair;

import com.tapsdk.payment.constants.Constants;
import com.tds.common.net.exception.ServerException;
import com.tds.common.net.util.HttpUtil;

public class TapPaymentException {
    public int code;
    public String message;

    public TapPaymentException(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public TapPaymentException(Throwable throwable) {
        if (throwable instanceof ServerException) {
            try {
                Pair<Integer, String> serverError = HttpUtil.parseServerException((ServerException) throwable);
                // Comparing the Integer with -1 unboxes it, so a null first value throws and is
                // handled by the catch below.
                if (serverError.first == -1) {
                    this.code = Constants.PaymentError.ERROR_CODE_UNKNOWN;
                } else {
                    this.code = serverError.first;
                }
                this.message = serverError.second;
            } catch (Exception e) {
                this.code = Constants.PaymentError.ERROR_CODE_UNKNOWN;
                this.message = "parse server response error:" + e.getMessage();
            }
        } else {
            this.code = Constants.PaymentError.ERROR_CODE_UNKNOWN;
            // Falls back to toString() when the throwable has no message, so the message set here
            // is never null.
            this.message = throwable.getMessage() != null ? throwable.getMessage() : throwable.toString();
        }
    }

    @Override
    public String toString() {
        return "TapPaymentException{" +
                "code=" + code +
                ", message='" + message + '\'' +
                '}';
    }
}
