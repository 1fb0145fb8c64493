package com.tapsdk.billboard;

import com.tapsdk.billboard.exceptions.TapBillboardException;

/**
 * The result of a billboard call.
 */
public interface Callback<T> {

    void onSuccess(T data);

    void onError(TapBillboardException e);
}
