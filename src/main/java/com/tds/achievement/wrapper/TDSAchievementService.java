/*
 * Declares the bridge contract through which a caller in another runtime drives the achievement
 * feature. @BridgeMethod binds each method to a string name and @BridgeParam binds each argument
 * to a key. No method returns a value: results travel back through a BridgeCallback argument, or
 * through the callback registered once via registerCallback for init and status events.
 */
package com.tds.achievement.wrapper;

import android.app.Activity;

import com.tds.common.annotation.Keep;
import com.tds.common.bridge.BridgeCallback;
import com.tds.common.bridge.IBridgeService;
import com.tds.common.bridge.annotation.BridgeMethod;
import com.tds.common.bridge.annotation.BridgeParam;
import com.tds.common.bridge.annotation.BridgeService;

@Keep
@BridgeService("TDSAchievementService")
public interface TDSAchievementService extends IBridgeService {

    /**
     * The whole configuration arrives as one string under the key initWithConfig, not as separate
     * parameters.
     */
    @BridgeMethod("init")
    void init(Activity activity, @BridgeParam("initWithConfig") String initWithConfig);

    @BridgeMethod("initData")
    void initData();

    @BridgeMethod("initWithXD")
    void initWithXD(Activity activity, @BridgeParam("appId") String appId, @BridgeParam("xdToken") String xdToken);

    @BridgeMethod("initWithTap")
    void initWithTap(Activity activity, @BridgeParam("appId") String appId, @BridgeParam("tapToken") String tapToken);

    @BridgeMethod("setShowToast")
    void setShowToast(@BridgeParam("showToast") boolean showToast);

    /**
     * The bridge name is registerBridgeCallback, which differs from the Java method name, so
     * callers must use the annotated string.
     */
    @BridgeMethod("registerBridgeCallback")
    void registerCallback(BridgeCallback callback);

    @BridgeMethod("getLocalAllAchievementList")
    void getLocalAllAchievementList(BridgeCallback callback);

    @BridgeMethod("fetchAllAchievementList")
    void fetchAllAchievementList(BridgeCallback callback);

    @BridgeMethod("getLocalUserAchievementList")
    void getLocalUserAchievementList(BridgeCallback callback);

    @BridgeMethod("fetchUserAchievementList")
    void fetchUserAchievementList(BridgeCallback callback);

    @BridgeMethod("reach")
    void reach(@BridgeParam("displayId") String displayId);

    @BridgeMethod("growSteps")
    void growSteps(@BridgeParam("displayId") String displayId, @BridgeParam("growStep") int growStep);

    @BridgeMethod("makeSteps")
    void makeSteps(@BridgeParam("displayId") String displayId, @BridgeParam("numStep") int numStep);

    @BridgeMethod("showAchievementPage")
    void showAchievementPage();
}
