/*
 * Exposes TapPayment initialization through the common ISC service registry under the name
 * TapPayment, so a routed "init" call reaches TapPayment.init with the same arguments.
 */
package com.tapsdk.payment;

import android.app.Application;

import com.tds.common.annotation.Keep;
import com.tds.common.entities.TDSUserProvider;
import com.tds.common.entities.TapConfig;
import com.tds.common.isc.IscMethod;
import com.tds.common.isc.IscService;

@Keep
@IscService("TapPayment")
class IscTapPaymentService {
    @IscMethod("init")
    public static void init(Application context, TapConfig tapConfig, TDSUserProvider tdsUserProvider) {
        TapPayment.init(context, tapConfig, tdsUserProvider);
    }
}
