package com.tapsdk.payment;

import com.tapsdk.payment.exceptions.TapPaymentException;

/**
 * When used through TapPayment, both methods run on the Android main thread.
 */
public interface Callback<T> {

    /**
     * 调用成功
     *
     * @param result 结果
     */
    void onSuccess(T result);

    /**
     * 调用失败
     *
     * @param e 异常
     */
    void onError(TapPaymentException e);
}
