package com.tds.common.utils;

import android.os.Build;

import java.util.Locale;

public class DeviceUtils {
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * The device language as language[_Script]_COUNTRY, e.g. "zh_Hans_CN" or "en_US".
     */
    public static String getCurLanguageDisplayName() {
        Locale locale = Locale.getDefault();
        StringBuilder name = new StringBuilder(locale.getLanguage());
        if (!locale.getScript().isEmpty()) {
            name.append('_').append(locale.getScript());
        }
        return name.append('_').append(locale.getCountry()).toString();
    }
}
