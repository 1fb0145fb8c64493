package com.tds.common.localize;

import java.util.Locale;

/**
 * The language the SDK shows and sends to servers. The game picks one of the LANGUAGE_* values;
 * LANGUAGE_AUTO follows the device.
 */
public class LocalizeManager {
    public static final int LANGUAGE_AUTO = 0;
    public static final int LANGUAGE_ZH_CN = 1;
    public static final int LANGUAGE_EN_US = 2;
    public static final int LANGUAGE_ZH_TW = 3;
    public static final int LANGUAGE_JA_JP = 4;
    public static final int LANGUAGE_KO_KR = 5;

    private static final Locale[] LOCALES = {null, Locale.SIMPLIFIED_CHINESE, Locale.US,
            Locale.TRADITIONAL_CHINESE, Locale.JAPAN, Locale.KOREA};

    private static volatile int preferredLanguage = LANGUAGE_AUTO;

    /**
     * An unknown value falls back to LANGUAGE_AUTO.
     */
    public static void setPreferredLanguage(int language) {
        preferredLanguage = language > 0 && language < LOCALES.length ? language : LANGUAGE_AUTO;
    }

    public static Locale getPreferredLocale() {
        Locale locale = LOCALES[preferredLanguage];
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * Language and country joined by '_', e.g. "zh_CN" or "en_US".
     */
    public static String getPreferredLanguageString() {
        Locale locale = getPreferredLocale();
        return locale.getLanguage() + "_" + locale.getCountry();
    }
}
