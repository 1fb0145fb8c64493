package com.tapsdk.payment;

/**
 * TapPaymentImpl only ever sends resultCode 0 for success, 1 for failure and 2 for cancel.
 */
public interface PurchaseCallback {
    /**
     * 购买结果回调。
     *
     * @param resultCode 支付结果（0表示成功，1表示失败，2表示用户取消）。
     * @param purchaseToken 附加信息，resultCode == 1 时为失败信息。
     */
    void onPurchaseUpdated(
            int resultCode,
            String purchaseToken);
}
