package com.tds.common.net;

import android.os.Build;
import android.text.TextUtils;

import com.tds.common.TapCommon;
import com.tds.common.entities.TapConfig;
import com.tds.common.localize.LocalizeManager;
import com.tds.common.net.util.HttpUtil;
import com.tds.common.utils.DeviceUtils;
import com.tds.common.utils.GUIDHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The X-UA header of one SDK. The value is built on each call, so language, uid, client id and
 * device id are the current ones.
 */
public class XUAParams {
    private final String sdkName;
    private final int versionCode;
    private final String versionName;
    private volatile TapDBDataObserver tapDBDataObserver;

    public interface TapDBDataObserver {
        String getTapDBDeviceId();
    }

    private XUAParams(String sdkName, int versionCode, String versionName) {
        this.sdkName = sdkName;
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    public static XUAParams getCommonXUAParams(String sdkName, int versionCode, String versionName) {
        return new XUAParams(sdkName, versionCode, versionName);
    }

    /**
     * DID is sent only while the observer gives a non-empty device id.
     */
    public void setTapDBDataObserver(TapDBDataObserver observer) {
        tapDBDataObserver = observer;
    }

    /**
     * URL-encoded K=V pairs joined by '&', in the order V, PN, VN, LANG, UID, PLT, SDKVC, CID, DEB,
     * DEM, OSV and then DID.
     */
    public String getXUAValue() {
        TapConfig tapConfig = TapCommon.getTapConfig();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("V", "1");
        params.put("PN", sdkName);
        params.put("VN", versionName);
        params.put("LANG", LocalizeManager.getPreferredLanguageString());
        params.put("UID", GUIDHelper.INSTANCE.getUID());
        params.put("PLT", "Android");
        params.put("SDKVC", String.valueOf(versionCode));
        params.put("CID", tapConfig != null && tapConfig.clientId != null ? tapConfig.clientId : "");
        params.put("DEB", DeviceUtils.getManufacturer());
        params.put("DEM", DeviceUtils.getModel());
        params.put("OSV", Build.VERSION.RELEASE);
        TapDBDataObserver observer = tapDBDataObserver;
        if (observer != null) {
            String deviceId = observer.getTapDBDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
                params.put("DID", deviceId);
            }
        }
        StringBuilder xua = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (xua.length() != 0) {
                xua.append('&');
            }
            xua.append(entry.getKey()).append('=').append(HttpUtil.encode(entry.getValue()));
        }
        return xua.toString();
    }
}
