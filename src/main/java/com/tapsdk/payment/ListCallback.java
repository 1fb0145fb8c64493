package com.tapsdk.payment;

import com.tapsdk.payment.exceptions.TapPaymentException;

import java.util.List;

/**
 * When used through TapPayment.queryProducts, both methods run on the Android main thread.
 */
public interface ListCallback<T> {

    /**
     * on call success
     *
     * @param result List
     */
    void onSuccess(List<T> result);

    /**
     * on call error
     *
     * @param e TapPaymentException
     */
    void onError(TapPaymentException e);
}
