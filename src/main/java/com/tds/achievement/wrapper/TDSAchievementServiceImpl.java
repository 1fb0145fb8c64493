/*
 * Forwards each bridge call to the static TapAchievement API, logging the call first. init parses
 * a JSON config into a TapConfig and hands the SDK an account provider that reads sessionToken and
 * objectId from TapPropertiesHolder. Results and events are put into maps and serialized with
 * BridgeJsonHelper before reaching a BridgeCallback, so every answer is a JSON string. Event
 * callbacks share one BridgeCallback and are told apart by the initCallback flag.
 */
package com.tds.achievement.wrapper;

import android.app.Activity;

import com.tds.achievement.AchievementCallback;
import com.tds.achievement.AchievementException;
import com.tds.achievement.GetAchievementListCallBack;
import com.tds.achievement.TapAchievement;
import com.tds.achievement.TapAchievementBean;
import com.tds.common.annotation.Keep;
import com.tds.common.bridge.BridgeCallback;
import com.tds.common.bridge.utils.BridgeJsonHelper;
import com.tds.common.entities.AccessToken;
import com.tds.common.entities.TapAccountProvider;
import com.tds.common.entities.TapConfig;
import com.tds.common.log.Logger;
import com.tds.common.reactor.Observable;
import com.tds.common.wrapper.TapPropertiesHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class TDSAchievementServiceImpl implements TDSAchievementService {
    private static final String TAG = TDSAchievementServiceImpl.class.getSimpleName();

    /**
     * Per-instance achievement logger used by every method here except init and the account
     * provider, which write to the common logger instead.
     */
    private Logger logger = Logger.get("achievement_log");

    @Override
    public void init(Activity activity, String initWithConfig) {
        Logger.getCommonLogger().i(String.format("TDS SDK init config:%s", initWithConfig));
        try {
            // A malformed string throws JSONException, which is caught below, so
            // TapAchievement.init is skipped and nothing is reported to the bridge caller; absent
            // keys do not throw, and a missing isCN reads as false and selects region type 1.
            JSONObject jsonObject = new JSONObject(initWithConfig);
            String clientID = jsonObject.optString("clientID");
            String clientToken = jsonObject.optString("clientToken");
            boolean isCN = jsonObject.optBoolean("isCN");
            // region type: 0 for CN, 1 otherwise
            TapConfig tapConfig = new TapConfig.Builder().withAppContext(activity)
                    .withClientId(clientID).withClientToken(clientToken)
                    .withRegionType(isCN ? 0 : 1).build();
            // Both provider methods read TapPropertiesHolder each time they are invoked rather
            // than at init, so properties set after init are seen when the provider is asked.
            TapAchievement.init(activity, tapConfig, new TapAccountProvider() {
                @Override
                public AccessToken getAccessToken() {
                    Logger.getCommonLogger().i("Achievement GetAccessToken");
                    String  sessionToken = TapPropertiesHolder.INSTANCE.getProperty("sessionToken");
                    return  new AccessToken(sessionToken);
                }

                @Override
                public Observable<Map<String, String>> getUserInfo() {
                    Logger.getCommonLogger().i("Achievement getUserInfo");
                    // Holds exactly one entry, user_id, whose value comes from the objectId
                    // property; Observable.just wraps the ready map without any further lookup.
                    Map<String, String> map = new HashMap<>(1);
                    String objectId = TapPropertiesHolder.INSTANCE.getProperty("objectId");
                    map.put("user_id",objectId);
                    return Observable.just(map);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initData() {
        logger.i(TAG, "init data");
        TapAchievement.initData();
    }

    @Override
    public void initWithXD(Activity activity, String appId, String xdToken) {
        logger.i(TAG, "initWithXD");
    }

    @Override
    public void initWithTap(Activity activity, String appId, String tapToken) {
        logger.i(TAG, "initWithTap");
    }

    @Override
    public void setShowToast(boolean showToast) {
        logger.i(TAG, "setShowToast");
        TapAchievement.setShowToast(showToast);
    }

    @Override
    public void registerCallback(BridgeCallback callback) {
        logger.i(TAG, "registerCallback");
        // One AchievementCallback maps three SDK events onto the single BridgeCallback;
        // initCallback true marks an init outcome and false a status update, e.g. an init failure
        // yields {"initCallback":true,"error":{...}}.
        TapAchievement.registerCallback(new AchievementCallback() {
            @Override
            public void onAchievementSDKInitSuccess() {
                Map<String, Object> initCallback = new HashMap<>();
                initCallback.put("initCallback", true);
                // Success sends only the flag with no error key, which is how the caller tells it
                // apart from onAchievementSDKInitFail.
                callback.onResult(BridgeJsonHelper.object2JsonString(initCallback));
            }

            @Override
            public void onAchievementSDKInitFail(AchievementException error) {
                Map<String, Object> initCallback = new HashMap<>();
                initCallback.put("initCallback", true);
                initCallback.put("error", error.toJSON());
                callback.onResult(BridgeJsonHelper.object2JsonString(initCallback));
            }

            @Override
            public void onAchievementStatusUpdate(TapAchievementBean achievementBean, AchievementException error) {
                Map<String, Object> initCallback = new HashMap<>();
                // A status update may carry an error and still includes achievementModel, which is
                // always added even when error is set.
                initCallback.put("initCallback", false);
                if (error != null) {
                    initCallback.put("error", error.toJSON());
                }

                initCallback.put("achievementModel", achievementBean);
                callback.onResult(BridgeJsonHelper.object2JsonString(initCallback));
            }
        });
    }

    @Override
    public void getLocalAllAchievementList(BridgeCallback callback) {
        logger.i(TAG, "getLocalAllAchievementList");
        // Answers synchronously inside this call with the payload {"list":[...]} and no error key,
        // unlike the fetch variants.
        List<TapAchievementBean> list = TapAchievement.getLocalAllAchievementList();
        Map<String, Object> map = new HashMap<>(1);
        map.put("list", list);
        callback.onResult(BridgeJsonHelper.object2JsonString(map));
    }

    @Override
    public void fetchAllAchievementList(BridgeCallback callback) {
        logger.i(TAG, "fetchAllAchievementList");
        // The answer arrives whenever the SDK invokes onGetAchievementList, not before this method
        // returns.
        TapAchievement.fetchAllAchievementList(new GetAchievementListCallBack() {
            @Override
            public void onGetAchievementList(List<TapAchievementBean> achievementBeans, AchievementException error) {
                Map<String, Object> map = new HashMap<>(2);
                // The error key is always present, set to null on success, so the caller can test
                // it without checking for the key first.
                Object errorObj = error == null ? null : error.toJSON();
                map.put("error", errorObj);
                map.put("list", achievementBeans);
                callback.onResult(BridgeJsonHelper.object2JsonString(map));
            }
        });
    }

    @Override
    public void getLocalUserAchievementList(BridgeCallback callback) {
        logger.i(TAG, "getLocalUserAchievementList onResult");
        List<TapAchievementBean> list = TapAchievement.getLocalUserAchievementList();
        Map<String, Object> map = new HashMap<>(1);
        map.put("list", list);
        callback.onResult(BridgeJsonHelper.object2JsonString(map));
    }

    @Override
    public void fetchUserAchievementList(BridgeCallback callback) {
        logger.i(TAG, "fetchUserAchievementList");
        // Same payload shape as fetchAllAchievementList: {"error":null or object,"list":[...]},
        // delivered from the SDK callback.
        TapAchievement.fetchUserAchievementList(new GetAchievementListCallBack() {
            @Override
            public void onGetAchievementList(List<TapAchievementBean> achievementBeans, AchievementException error) {
                Map<String, Object> map = new HashMap<>(2);
                Object errorObj = error == null ? null : error.toJSON();
                map.put("error", errorObj);
                map.put("list", achievementBeans);
                callback.onResult(BridgeJsonHelper.object2JsonString(map));
            }
        });
    }

    @Override
    public void reach(String displayId) {
        logger.i(TAG, "reach");
        TapAchievement.reach(displayId);
    }

    @Override
    public void growSteps(String displayId, int growStep) {
        logger.i(TAG, "growSteps");
        // growStep is passed through unchanged with no range check here, so zero or negative
        // values reach the SDK as given.
        TapAchievement.growSteps(displayId, growStep);
    }

    @Override
    public void makeSteps(String displayId, int numStep) {
        logger.i(TAG, "makeSteps");
        // numStep is passed through unchanged; this wrapper does no validation or conversion of
        // the count.
        TapAchievement.makeSteps(displayId, numStep);
    }

    @Override
    public void showAchievementPage() {
        logger.i(TAG, "showAchievementPage");
        TapAchievement.showAchievementPage();
    }
}
