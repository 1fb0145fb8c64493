/*
 * Implements the payment API. init stores the application, config and user provider, reads an
 * optional language, then builds an HTTP client and registers it under the name TapPayment, and
 * only after that marks the instance ready. Product queries and billing check readiness first and
 * throw IllegalStateException if init has not finished. Billing splits by region. The CN path
 * builds its parameters off the main thread and opens a cashier page from a locally built URL.
 * Other regions first create an order on the server and open the pay URL it returns. Both paths
 * show the same dialog fragment and map its web results to PurchaseCallback codes 0 success, 1
 * failure and 2 cancel.
 */
package com.tapsdk.payment;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.tapsdk.payment.constants.Constants;
import com.tapsdk.payment.entities.BillingFlowParams;
import com.tapsdk.payment.entities.CreateOrderResult;
import com.tapsdk.payment.entities.SkuDetails;
import com.tapsdk.payment.model.OrderModel;
import com.tapsdk.payment.model.SkuModel;
import com.tapsdk.payment.ui.TapPaymentDialogFragment;
import com.tapsdk.payment.utils.FastClickHelper;
import com.tapsdk.payment.utils.TapPaymentLogger;
import com.tds.common.account.LCAccount;
import com.tds.common.account.TdsAccount;
import com.tds.common.entities.TDSUserProvider;
import com.tds.common.entities.TapConfig;
import com.tds.common.isc.IscException;
import com.tds.common.isc.IscServiceManager;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.net.TdsHttp;
import com.tds.common.net.XUAParams;
import com.tds.common.net.exception.ServerException;
import com.tds.common.net.intercerptor.AddXUAInterceptor;
import com.tds.common.net.intercerptor.AuthInterceptor;
import com.tds.common.net.util.HostReplaceUtil;
import com.tds.common.net.util.HttpUtil;
import com.tds.common.oauth.RegionType;
import com.tds.common.oauth.utils.RegionUtil;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.Subscriber;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;
import com.tds.common.utils.DeviceUtils;
import com.tds.common.utils.GUIDHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TapPaymentImpl implements ITapPayment {
    public static final String TAG = "TapPaymentImpl";

    /**
     * Stored by init and passed to makeCommonHeaders when the HTTP client is built and each time
     * CN billing parameters are built.
     */
    private Application application;

    private TapConfig tapConfig;
    private TDSUserProvider tdsUserProvider;
    /**
     * Whitelist of language ids accepted by switchLanguage and honoured by getPreferredLangId; any
     * other id falls back to the device language.
     */
    private Set<String> paymentSupportedLanguageSet =
            new HashSet<>(Arrays.asList("zh_CN", "zh_TW", "en_US", "th_TH", "id_ID", "es_ES", "pt_PT", "fr", "ru", "de",
                    "tr", "ms_MY", "ja_JP", "ko_KR"));

    /**
     * Stays empty until init or switchLanguage sets it. Because "" is not in the supported set,
     * the preferred language then comes from the device.
     */
    private String languageId = "";

    private final SkuModel skuModel = new SkuModel();

    private final OrderModel orderModel = new OrderModel();
    /**
     * A single throttle shared by gotoPayIO and gotoPayCN, so a fast second purchase in either
     * region can be swallowed.
     */
    private FastClickHelper fastClickHelper = new FastClickHelper();
    /**
     * Set only at the end of init, so if initSkynet throws, the instance stays not ready.
     */
    private boolean initialized = false;

    @Override
    public boolean isReady() {
        return initialized;
    }

    @Override
    public void init(Application context, TapConfig tapConfig, TDSUserProvider tdsUserProvider) {
        this.application = context;
        this.tapConfig = tapConfig;
        this.tdsUserProvider =tdsUserProvider;

        /* language */
        if (null != tapConfig.tapPaymentConfig) {
            // The configured language is stored without checking the supported set;
            // getPreferredLangId checks it on each use instead.
            languageId = tapConfig.tapPaymentConfig.getLanguage();
        }

        // Must run after tapConfig and tdsUserProvider are assigned, because the interceptors and
        // the base URL choice read them.
        initSkynet();

        initialized = true;
    }

    /**
     * Reads the boolean manifest meta-data flag com.tapsdk.tapdb.loader. A missing key gives
     * false. Any exception, including one from a null meta-data bundle, is caught and also gives
     * false.
     */
    private boolean isTapDBComponentLoaded(Application context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData.getBoolean("com.tapsdk.tapdb.loader");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds the shared X-UA parameters from this SDK's version code and name. When the TapDB
     * loader flag is set, the TapDB ISC service class is registered by reflection unless it is
     * already present; a missing class is ignored.
     */
    private XUAParams makeCommonHeaders(Application context) {
        // Init Guid
        GUIDHelper.INSTANCE.init(context);
        final boolean isTapDBLoaded = isTapDBComponentLoaded(context);
        if (isTapDBLoaded) {
            try {
                if (!IscServiceManager.hasService("com.tds.tapdb.IscTapDBService")) {
                    IscServiceManager.register(Class.forName("com.tds.tapdb.IscTapDBService"));
                }
            } catch (ClassNotFoundException ignored) {
            }
        }
        XUAParams xuaParams = XUAParams.getCommonXUAParams("TapPayment", BuildConfig.SDK_VERSION_CODE, BuildConfig.SDK_VERSION_NAME);
        // The observer asks TapDB for its device id on every call instead of caching it. It
        // returns an empty string when TapDB was not flagged or the ISC call fails.
        xuaParams.setTapDBDataObserver(new XUAParams.TapDBDataObserver() {
            @Override
            public String getTapDBDeviceId() {
                String deviceId = "";
                if (isTapDBLoaded) {
                    try {
                        deviceId = (String) IscServiceManager.service("TapDB").method("queryTapDBDeviceId").call(context);
                    } catch (IscException ignored) {
                    }
                }
                return deviceId;
            }
        });
        return xuaParams;
    }

    /**
     * Builds the HTTP client with three interceptors in order: URL rebuild, auth, then X-UA
     * headers. It then picks the base URL by region and registers the resulting API client in the
     * Skynet singleton under TapPayment.
     */
    private void initSkynet() {
        TdsHttp.Client tdsHttpClient = TdsHttp.newClientBuilder()
                .trustAllCerts(false)
                .addInterceptor(new TdsHttp.Interceptor() {
                    @Override
                    public TdsHttp.Response intercept(Chain chain) throws IOException {
                        // Rebuilds each request URL through HttpUtil.buildUrl with an empty
                        // parameter map, then copies headers, method and body onto the new request
                        // before passing it on.
                        TdsHttp.Request request = chain.request();
                        Map<String, String> signMapParams = new HashMap<>();
                        final String realURL = HttpUtil.buildUrl(request.url(), signMapParams);
                        final TdsHttp.Request.Builder newRequestBuilder = new TdsHttp.Request.Builder();
                        newRequestBuilder.url(realURL);
                        newRequestBuilder.addHeaders(request.headers);
                        newRequestBuilder.method(request.method(), request.body);
                        final TdsHttp.Request newRequest = newRequestBuilder.build();
                        return chain.proceed(newRequest);
                    }
                })
                .addInterceptor(new AuthInterceptor(new AuthInterceptor.TDSAccountProvider() {
                    @Override
                    public TdsAccount<?> getTdsAccount() {
                        // Supplies an account only when a provider exists and returns a non-empty
                        // session token; the account is built from the config's client id and
                        // token. Otherwise, or on any exception, it returns null.
                        try {
                            if (null != tdsUserProvider) {
                                String sessionToken = tdsUserProvider.getSessionToken();
                                if (null != sessionToken && !sessionToken.isEmpty()) {
                                    return new LCAccount(tapConfig.clientId, tapConfig.clientToken, sessionToken);
                                }
                            }
                        } catch (Exception ex) {
                            System.out.println(ex.toString());
                        }
                        return null;
                    }
                }))
                .addInterceptor(new AddXUAInterceptor(makeCommonHeaders(application)))
                .build();
        String serverUrl;
        // Only region type CN selects the CN server base; every other region type uses the IO
        // base.
        if (RegionUtil.getRegionType(tapConfig.regionType) == RegionType.CN) {
            serverUrl = BuildConfig.BASE_SERVER_URL_CN;
        } else {
            serverUrl = BuildConfig.BASE_SERVER_URL_IO;
        }
        // Replaces a {client_id} placeholder if the base contains one, then lets HostReplaceUtil
        // substitute the host.
        String replaceHost = HostReplaceUtil.getInstance().getReplacedHost(serverUrl.replace("{client_id}", tapConfig.clientId));
        TdsApiClient apiClient = new TdsApiClient.Builder()
                .baseUrl(replaceHost)
                .tdsClient(tdsHttpClient)
                .build();
        Skynet.getInstance().registerTdsClient("TapPayment", apiClient);
    }

    @Override
    public Observable<SkuDetails> queryProduct(String skuId) {
        // Thrown synchronously before any Observable exists, so a caller such as
        // TapPayment.queryProduct gets the exception directly instead of through its error
        // callback.
        if (!isReady()) {
            throw new IllegalStateException("TapPayment is not ready");
        }

        // A null or empty id is reported through the Observable's error path, not thrown.
        if (null == skuId || skuId.isEmpty()) {
            return Observable.error(new RuntimeException("skuId can't empty"));
        }

        // The language is resolved at query time, so a later switchLanguage affects only later
        // queries.
        return skuModel.querySkuDetailAsync(skuId, tapConfig.clientId, getPreferredLangId(), tapConfig.tapPaymentConfig.getRegionId());
    }

    @Override
    public Observable<List<SkuDetails>> queryProducts(List<String> skuIds) {
        if (!isReady()) {
            throw new IllegalStateException("TapPayment is not ready");
        }
        if (null == skuIds || skuIds.isEmpty()) {
            return Observable.error(new RuntimeException("skuId list can't empty"));
        }
        // Lists longer than Constants.Sku.MAXIMUM_REQUEST_COUNT are rejected as an Observable
        // error; the message text quotes 1000. Null and empty lists are rejected first.
        if (skuIds.size() > Constants.Sku.MAXIMUM_REQUEST_COUNT) {
            return Observable.error(new RuntimeException("Exceeded maximum request number(1000)"));
        }
        return skuModel.querySkuDetailsAsync(skuIds, tapConfig.clientId, getPreferredLangId(), tapConfig.tapPaymentConfig.getRegionId());
    }

    @Override
    public void launchBillingFlow(final Activity activity,
                                  final SkuDetails skuDetails,
                                  final String roleId,
                                  final String serverId,
                                  final String extra,
                                  final PurchaseCallback purchaseCallback
    ) {
        if (!isReady()) {
            throw new IllegalStateException("TapPayment is not ready");
        }

        // Checked after readiness; a null callback throws instead of silently dropping the result.
        if (null == purchaseCallback) {
            throw new IllegalStateException("No registered listener");
        }

        if (RegionUtil.getRegionType(tapConfig.regionType).equals(RegionType.CN)) {
            // The CN parameters include the X-UA value from makeCommonHeaders, which initializes
            // the GUID helper and reads package meta-data. They are therefore built on the io
            // scheduler and delivered to the main thread, where gotoPayCN shows the dialog. An
            // error is reported as code 1 with its message, or an empty string when it has none.
            Observable.create(new Observable.OnSubscribe<BillingFlowParams>() {
                @Override
                public void call(Subscriber<? super BillingFlowParams> subscriber) {
                    BillingFlowParams params = new BillingFlowParams.Builder()
                            .withClientId(tapConfig.clientId)
                            .withSkuId(skuDetails.goodsOpenId)
                            .withSkuName(skuDetails.goodsConfig.goodsName)
                            .withSkuDesc(skuDetails.goodsConfig.goodsDescription)
                            .withPriceAmount(skuDetails.goodsPrice.goodsPriceAmount)
                            .withPriceCurrency(skuDetails.goodsPrice.goodsPriceCurrency)
                            .withRoleId(roleId)
                            .withServerId(serverId)
                            .withExtra(extra)
                            .withRegionId(tapConfig.tapPaymentConfig.getRegionId())
                            .withLanguageId(getPreferredLangId())
                            .withXuaParam(makeCommonHeaders(application).getXUAValue())
                            .build();

                    subscriber.onNext(params);
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<BillingFlowParams>() {
                        @Override
                        public void call(BillingFlowParams billingFlowParams) {
                            gotoPayCN(activity, billingFlowParams, purchaseCallback);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            purchaseCallback.onPurchaseUpdated(1, throwable.getMessage() != null ? throwable.getMessage() : "");
                        }
                    });
        } else {
            // Outside CN, the same fields are built without the X-UA value and sent to
            // createOrder. The returned payUrl is opened unchanged.
            BillingFlowParams params = new BillingFlowParams.Builder()
                    .withClientId(tapConfig.clientId)
                    .withSkuId(skuDetails.goodsOpenId)
                    .withSkuName(skuDetails.goodsConfig.goodsName)
                    .withSkuDesc(skuDetails.goodsConfig.goodsDescription)
                    .withPriceAmount(skuDetails.goodsPrice.goodsPriceAmount)
                    .withPriceCurrency(skuDetails.goodsPrice.goodsPriceCurrency)
                    .withRoleId(roleId)
                    .withServerId(serverId)
                    .withExtra(extra)
                    .withRegionId(tapConfig.tapPaymentConfig.getRegionId())
                    .withLanguageId(getPreferredLangId())
                    .build();

            orderModel
                    .createOrder(tapConfig, params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<CreateOrderResult>() {
                        @Override
                        public void call(CreateOrderResult createOrderResult) {
                            gotoPayIO(activity, createOrderResult.payUrl, purchaseCallback);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // A ServerException reports the second element of the pair from
                            // HttpUtil.parseServerException as the message. Other errors report
                            // their own message, or an empty string.
                            if (throwable instanceof ServerException) {
                                purchaseCallback.onPurchaseUpdated(1, (String) HttpUtil.parseServerException((ServerException) throwable).second);
                            } else {
                                purchaseCallback.onPurchaseUpdated(1, throwable.getMessage() != null ? throwable.getMessage() : "");
                            }
                        }
                    });
        }
    }

    @Override
    public void switchLanguage(String languageId) {
        // Unsupported or null ids are ignored, and the previous choice stays in effect.
        if (paymentSupportedLanguageSet.contains(languageId)) {
            this.languageId = languageId;
        }
    }

    /**
     * 获取支持的语言
     * <p>
     * 1. 手动切换后的语言
     * 2. 当前系统语言
     * 3. 默认英文
     *
     * @return 返回支持的语言
     */
    private String getPreferredLangId() {
        // Resolution order: first a supported manual or configured id, then the device language
        // name matched by prefix, then en_US for an empty or unmatched name.
        if (paymentSupportedLanguageSet.contains(languageId)) {
            return languageId;
        }

        String language = DeviceUtils.getCurLanguageDisplayName();
        if (TextUtils.isEmpty(language)) {
            return "en_US";
        }

        // Chinese resolves to zh_CN only when the lowercased name contains cn and not hant. For
        // example, "zh_CN" gives zh_CN, while "zh_TW" or "zh_CN_#Hant" give zh_TW.
        if (language.startsWith("zh")) {
            if (language.toLowerCase(Locale.US).contains("cn") && !language.toLowerCase(Locale.US).contains("hant")) {
                // zh-Hans
                return "zh_CN";
            } else {
                // zh-Hant
                return "zh_TW";
            }
        } else if (language.startsWith("th")) {
            return "th_TH";
        } else if (language.startsWith("id") || language.startsWith("in")) {
            return "id_ID";
        } else if (language.startsWith("es")) {
            return "es_ES";
        } else if (language.startsWith("pt")) {
            return "pt_PT";
        } else if (language.startsWith("fr")) {
            return "fr";
        } else if (language.startsWith("ru")) {
            return "ru";
        } else if (language.startsWith("de")) {
            return "de";
        } else if (language.startsWith("tr")) {
            return "tr";
        } else if (language.startsWith("ms")) {
            return "ms_MY";
        } else if (language.startsWith("ja")) {
            return "ja_JP";
        } else if (language.startsWith("ko")) {
            return "ko_KR";
        } else {
            // 英文
            return "en_US";
        }
    }

    /**
     * Chooses BASE_WEB_URL_CN for CN and BASE_SERVER_URL_IO for other regions, passes it through
     * HostReplaceUtil and appends /payment/cashier. Only gotoPayCN uses it.
     */
    private String getWebUrl() {
        String serverHost;
        if (RegionUtil.getRegionType(tapConfig.regionType) == RegionType.CN) {
            serverHost = BuildConfig.BASE_WEB_URL_CN;
        } else {
            serverHost = BuildConfig.BASE_SERVER_URL_IO;
        }
        serverHost = HostReplaceUtil.getInstance().getReplacedHost(serverHost) + "/payment/cashier";
        return serverHost;
    }

    private String toSafeBase64(String payUrl) {
        try {
            URL url = new URL(payUrl);
            String spec = url.getPath();
            if (url.getQuery() != null) {
                spec += "?purchase_ref=" + new String(Base64.encode(url.getQuery().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8);
            }
            if (url.getRef() != null) {
                spec += "#" + url.getRef();
            }
            return new URL(url.getProtocol(), url.getHost(), url.getPort(), spec).toString();
        } catch (MalformedURLException e) {
            return "";
        }
    }

    private void gotoPayIO(final Activity activity, String payUrl, final PurchaseCallback purchaseCallback) {
        // When the throttle reports a fast click, the method returns without showing the dialog
        // and without calling purchaseCallback.
        if (fastClickHelper.isFastClick()) {
            return;
        }
        TapPaymentDialogFragment tapPayment = TapPaymentDialogFragment.newInstance(payUrl, tapConfig.tapPaymentConfig.getWxAuthorizedDomainName(), true);
        // Completion reports 0 with an empty string. Failure reports 1 with the trade number, and
        // errMsg is only logged. Cancel reports 2 with "user cancel".
        tapPayment.setWebPayCallback(new TapPaymentDialogFragment.WebPayCallback() {
            @Override
            public void payComplete(String outTradeNo) {
                TapPaymentLogger.d("receive Web success result:" + outTradeNo);
                purchaseCallback.onPurchaseUpdated(0, "");
            }

            @Override
            public void payFail(String outTradeNo, String errMsg) {
                TapPaymentLogger.d("receive Web fail result:" + errMsg);
                purchaseCallback.onPurchaseUpdated(1, outTradeNo);
            }

            @Override
            public void userCancel(String outTradeNo) {
                TapPaymentLogger.d("receive Web user-cancel result:" + outTradeNo);
                purchaseCallback.onPurchaseUpdated(2, "user cancel");
            }
        });
        // Reached from the main-thread observer in launchBillingFlow; the dialog is attached
        // through the activity's framework fragment manager.
        tapPayment.show(activity.getFragmentManager(), "TapPaymentDialogFragment");
    }

    private void gotoPayCN(
            final Activity activity,
            BillingFlowParams params,
            final PurchaseCallback purchaseCallback
    ) {
        if (fastClickHelper.isFastClick()) {
            return;
        }
        // The pay URL comes from orderModel.createPayUrl, using the cashier web URL, client
        // credentials, billing parameters and the current session token. toSafeBase64 then
        // rewrites it; if rewriting fails, the dialog gets an empty URL.
        final TapPaymentDialogFragment tapPayment = TapPaymentDialogFragment.newInstance(toSafeBase64(orderModel.createPayUrl(getWebUrl(), tapConfig.clientId, tapConfig.clientToken, params,
                tdsUserProvider.getSessionToken())),
                tapConfig.tapPaymentConfig.getWxAuthorizedDomainName());
        // Same result mapping as the overseas dialog, except that cancel reports an empty string.
        tapPayment.setWebPayCallback(new TapPaymentDialogFragment.WebPayCallback() {
            @Override
            public void payComplete(String outTradeNo) {
                TapPaymentLogger.d("receive Web complete result:" + outTradeNo);
                purchaseCallback.onPurchaseUpdated(0, "");
            }

            @Override
            public void payFail(String outTradeNo, String errMsg) {
                TapPaymentLogger.d("receive Web fail result:" + errMsg);
                purchaseCallback.onPurchaseUpdated(1, outTradeNo);
            }

            @Override
            public void userCancel(String outTradeNo) {
                TapPaymentLogger.d("receive Web user-cancel result:" + outTradeNo);
                purchaseCallback.onPurchaseUpdated(2, "");
            }
        });
        tapPayment.show(activity.getFragmentManager(), "TapPaymentDialogFragment");
    }
}
