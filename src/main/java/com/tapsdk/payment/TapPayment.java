package com.tapsdk.payment;

import android.app.Activity;
import android.app.Application;

import com.tapsdk.payment.entities.SkuDetails;
import com.tapsdk.payment.exceptions.TapPaymentException;
import com.tds.common.entities.TDSUserProvider;
import com.tds.common.entities.TapConfig;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;

import java.util.List;

import tds.androidx.annotation.UiThread;

/**
 * Static facade over one shared TapPaymentImpl. Every call goes to the same instance, so init must
 * run before any query or purchase.
 */
public class TapPayment {

    private static final ITapPayment tapPaymentImpl = new TapPaymentImpl();

    /**
     * 查询 SDK 是否已经初始化
     *
     * @return  是否就绪
     */
    public static boolean isReady() {
        return tapPaymentImpl.isReady();
    }

    /**
     * 必要的初始化方法
     *
     * @param context App 生命周期内的一个 Application 对象
     * @param tapConfig 初始化 TapTapSDK 必要字段
     * @param tdsUserProvider {@link TDSUserProvider} 用户信息提供者
     */
    public static void init(Application context, TapConfig tapConfig, TDSUserProvider tdsUserProvider) {
        tapPaymentImpl.init(context, tapConfig, tdsUserProvider);
    }

    /**
     * 请求商品信息
     *
     * @param callback     回调
     * @param skuId        skuId
     */
    public static void queryProduct(String skuId, final Callback<SkuDetails> callback) {
        // If init has not run, this throws IllegalStateException right away, before anything is
        // scheduled. Otherwise the work is subscribed on the io scheduler and the result is
        // delivered on the main thread. With a null callback the result is dropped.
        tapPaymentImpl.queryProduct(skuId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<SkuDetails>() {
                    @Override
                    public void call(SkuDetails skuDetails) {
                        if (null != callback) {
                            callback.onSuccess(skuDetails);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (null != callback) {
                            // Every failure reaches onError wrapped in TapPaymentException,
                            // including the empty-id check.
                            callback.onError(new TapPaymentException(throwable));
                        }
                    }
                });
    }

    /**
     * 批量请求商品信息
     *
     * @param callback     回调
     * @param skuIds       skuId 列表
     */
    public static void queryProducts(List<String> skuIds, final ListCallback<SkuDetails> callback) {
        // Same threading and null-callback rules as queryProduct. A null or empty list, or more
        // than 1000 ids, arrives through onError.
        tapPaymentImpl.queryProducts(skuIds)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<SkuDetails>>() {
                    @Override
                    public void call(List<SkuDetails> skuDetailsList) {
                        if (null != callback) {
                            callback.onSuccess(skuDetailsList);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (null != callback) {
                            callback.onError(new TapPaymentException(throwable));
                        }
                    }
                });
    }

    /**
     * 使用 Tap 收银台购买指定商品。
     *
     * @param activity Activity 当前 Activity
     * @param skuDetails 商品详情
     * @param roleId 游戏角色 ID
     * @param serverId 游戏服务器 ID
     * @param extra 一些游戏自定义信息
     * @param purchaseCallback 购买回调
     */
    @UiThread
    public static void launchBillingFlow(Activity activity,
                                         SkuDetails skuDetails,
                                         String roleId,
                                         String serverId,
                                         String extra,
                                         PurchaseCallback purchaseCallback
    ) {
        // Throws IllegalStateException if init has not run or purchaseCallback is null.
        tapPaymentImpl.launchBillingFlow(activity, skuDetails, roleId, serverId, extra, purchaseCallback);
    }

    /**
     * 切换语言。
     *
     * @param languageId 支持的语言集合 1. zh_CN（简体中文）; 2. zh_TW（繁体中文）; 3. en_US（英文）; 4. th_TH（泰语）;
     *                   5. id_ID（印度尼西亚）; 6. es_ES（西班牙语）; 7. pt_PT（葡萄牙语）; 8. fr（法语）;
     *                   9. ru（俄语）10. de（德语）; 11. tr（土耳其语）; 12. ms_MY（马来西亚语）;
     *                   13. ja_JP（日本语）; 14. ko_KR（韩语）
     */
    public static void switchLanguage(String languageId) {
        // An unsupported id is ignored and the current language stays.
        tapPaymentImpl.switchLanguage(languageId);
    }
}
