package com.tapsdk.payment;

import android.app.Activity;
import android.app.Application;

import com.tapsdk.payment.entities.SkuDetails;
import com.tds.common.entities.TDSUserProvider;
import com.tds.common.entities.TapConfig;
import com.tds.common.reactor.Observable;

import java.util.List;

/**
 * TapPayment 提供的核心 API
 */
public interface ITapPayment {

    /**
     * @return     SDK 是否已经初始化
     */
    boolean isReady();

    /**
     * 必要的初始化方法
     *
     * @param context 当前的应用程序
     * @param config {@link TapConfig}
     * @param tdsUserProvider {@link TDSUserProvider} 用户信息提供者
     */
    void init(Application context, TapConfig config, TDSUserProvider tdsUserProvider);

    /**
     * 请求商品信息
     *
     * @param skuId        skuId
     * @return             SkuDetails
     */
    Observable<SkuDetails> queryProduct(String skuId);

    /**
     * 批量请求商品信息
     *
     * @param skuIds       skuId 列表
     * @return             SkuDetails
     */
    Observable<List<SkuDetails>> queryProducts(List<String> skuIds);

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
    void launchBillingFlow(Activity activity,
                           SkuDetails skuDetails,
                           String roleId,
                           String serverId,
                           String extra,
                           PurchaseCallback purchaseCallback
    );

    /**
     * 切换语言。
     *
     * @param languageId 支持的语言集合 1. zh_CN; 2. zh_TW; 3. en_US; 4. th_TH; 5. id_ID; 6. es_ES; 7. pt_PT; 8. fr; 9. ru
     *                   10. de; 11. tr; 12. ms_MY; 13. ja_JP; 14. ko_KR
     */
    void switchLanguage(String languageId);
}
