/*
 * Fixed values shared by the payment code, grouped into nested holders: a SKU count ceiling,
 * server and web base addresses for two regions, billing result codes, and a fallback error code
 * and message.
 */
package com.tapsdk.payment.constants;

public class Constants {

    public static class Sku {
        public final static int MAXIMUM_REQUEST_COUNT = 1000;
    }

    public static class Api {
        public final static String SDK_NAME = "TapPayment";
        public final static String BASE_SERVER_URL_CN = "https://tds-tapsdk.cn.tapapis.com";
        public final static String BASE_SERVER_URL_IO = "https://tds-tapsdk0.intl.tapapis.com";
        public final static String BASE_WEB_URL_CN = "https://tds-payment.tapapis.cn";
        public final static String BASE_WEB_URL_IO = "https://tds-tapsdk0.intl.tapapis.com";
    }

    public static class BillingResponse {
        /**
         * The three result codes are distinct ints, so callers can switch on them directly.
         */
        public final static int COMPLETE = 0;
        public final static int ERROR = 1;
        public final static int USER_CANCEL = 2;
    }

    public static class PaymentError {
        /**
         * TapPaymentException uses this code whenever it cannot take one from a server error,
         * including when the parsed code is -1.
         */
        public final static int ERROR_CODE_UNKNOWN = 19999;
        public final static String ERROR_MESSAGE_DEFAULT = "unknown";
    }
}
