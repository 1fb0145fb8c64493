package com.tds.common.entities;

/**
 * Payment settings: the pricing region, the cashier language and the domain authorised for
 * WeChat H5 pay.
 */
public class TapPaymentConfig {
    private final String regionId;
    private final String language;
    private final String wxAuthorizedDomainName;

    public TapPaymentConfig(String regionId, String language, String wxAuthorizedDomainName) {
        this.regionId = regionId;
        this.language = language;
        this.wxAuthorizedDomainName = wxAuthorizedDomainName;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getLanguage() {
        return language;
    }

    public String getWxAuthorizedDomainName() {
        return wxAuthorizedDomainName;
    }
}
