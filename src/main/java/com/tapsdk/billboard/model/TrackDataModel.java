/*
 * Sends fire-and-forget billboard tracking events through the TdsApiClient registered as
 * TapBillboardTrackSDK. submitEvent assembles fixed device, SDK, region and time fields plus an
 * XUA string from getXUA, overlays the caller's parameters, and issues a GET to the tracking log
 * store. The response and any error are ignored, so a failed event is dropped silently.
 */
package com.tapsdk.billboard.model;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;

import com.tds.common.entities.TapConfig;
import com.tds.common.localize.LocalizeManager;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.oauth.RegionType;
import com.tds.common.oauth.utils.RegionUtil;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;
import com.tds.common.utils.ActivityUtils;
import com.tds.common.utils.DeviceUtils;
import com.tds.common.utils.GUIDHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TrackDataModel {

    /**
     * Created on the first getInstance call and shared by every later call.
     */
    private static TrackDataModel instance;

    public static TrackDataModel getInstance() {
        if (null == instance) {
            instance = new TrackDataModel();
        }
        return instance;
    }

    public void submitEvent(Activity activity, TapConfig tapConfig, Map<String, String> queryParams) {
        // Nothing is sent when either argument is null or the activity is no longer alive; the
        // activity is needed below to read the orientation.
        if (null == activity || null == tapConfig) {
            return;
        }
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }
        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient("TapBillboardTrackSDK");
        Map<String, String> params = new HashMap<>();
        // An exception here stops filling at that field, and the event is still sent with whatever
        // was added.
        try {
            params.put("APIVersion", "0.6.0");
            params.put("client_id", tapConfig.clientId);
            params.put("os", "Android");
            // Portrait is reported as "1"; every other value is reported as "2".
            params.put("orientation", activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "1" : "2");
            params.put("area", RegionUtil.getRegionType(tapConfig.regionType).equals(RegionType.CN) ? "cn" : "intl");
            params.put("log_type", "events");
            // time is in epoch milliseconds, and t_log_id is a fresh random UUID, so each event
            // gets a distinct id.
            params.put("time", String.valueOf(System.currentTimeMillis()));
            params.put("t_log_id", UUID.randomUUID().toString());
            params.put("sdk_vc", "31803001");
            params.put("sv", Build.VERSION.RELEASE);
            params.put("dv", DeviceUtils.getManufacturer());
            params.put("md", DeviceUtils.getModel());
            params.put("XUA", getXUA(tapConfig));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 合并 params
        if (null != queryParams) {
            // Caller values are put after the base fields, so a key such as os overrides the
            // built-in value.
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        // 最后发出请求
        tdsApiClient.getAsync("/logstores/web_tds_logs/track", params, new HashMap<String, String>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    // Both callbacks are empty: the request runs on the io scheduler and its
                    // result is discarded.
                    @Override
                    public void call(String s) {
                    }

                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    /**
     * Joins the fields as KEY=value pairs separated by '&', such as V=1&PN=tdsBillboard&...;
     * HashMap gives no fixed key order, so the order of the pairs is not fixed.
     */
    private String getXUA(TapConfig tapConfig) {
        Map<String, String> params = new HashMap<>();
        params.put("V", "1");
        // A regionType of 0 selects the tdsBillboard name and any other value selects the Intl
        // one, whereas the area field in submitEvent is decided through RegionUtil instead.
        if (tapConfig.regionType == 0) {
            params.put("PN", "tdsBillboard");
        } else {
            params.put("PN", "tdsBillboardIntl");
        }
        try {
            params.put("LANG", LocalizeManager.getPreferredLanguageString());
            params.put("UID", GUIDHelper.INSTANCE.getUID());
            params.put("PLT", "Android");
            params.put("SDKVC", "31803001");
            params.put("CID", tapConfig.clientId);
            params.put("DEB", Build.MANUFACTURER);
            params.put("DEM", Build.MODEL);
            params.put("OSV", Build.VERSION.RELEASE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringBuilder xua = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (xua.length() != 0) {
                xua.append("&");
            }
            xua.append(entry.getKey()).append("=").append(entry.getValue());
        }

        return xua.toString();
    }

}
