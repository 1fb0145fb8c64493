/*
 * Holds the inputs for one purchase and turns them into a flat string map of request parameters. A
 * caller normally fills a Builder with chained calls, and build() checks the required ids before
 * copying the values onto a new BillingFlowParams through its setters. generateQueryParams() then
 * emits only the fields that hold text, so unset and empty values never reach the map.
 */
package com.tapsdk.payment.entities;

import java.util.HashMap;
import java.util.Map;

public class BillingFlowParams {

    /**
     * Literal keys of the map from generateQueryParams; the SKU name is written under good_name,
     * and the price fields under good_price_amount and good_price_currency.
     */
    private static final String QUERY_PARAM_ROLE_ID = "role_id";
    private static final String QUERY_PARAM_SERVER_ID = "server_id";
    private static final String QUERY_PARAM_SKU_ID = "sku_id";
    private static final String QUERY_PARAM_EXTRA = "extra";
    private static final String QUERY_PARAM_REGION_ID = "region_id";
    private static final String QUERY_PARAM_LANGUAGE_ID = "language_id";
    private static final String QUERY_PARAM_SKU_NAME = "good_name";
    private static final String QUERY_PARAM_SKU_DESC = "good_desc";
    private static final String QUERY_PARAM_GOOD_PRICE_AMOUNT = "good_price_amount";
    private static final String QUERY_PARAM_GOOD_PRICE_CURRENCY = "good_price_currency";
    private static final String QUERY_PARAM_XUA = "xua";

    /**
     * These four start as null and the fields below start empty; generateQueryParams treats null
     * and empty alike, so either way the key is left out.
     */
    public String serverId;
    public String roleId;
    public String skuId;
    public String extra;
    public String regionId = "";
    public String languageId = "";
    public String skuName = "";
    public String skuDesc = "";
    public String priceAmount = "";
    public String priceCurrency = "";
    public String xuaParam = "";

    /**
     * No checks run here; only Builder.build() enforces required fields, so an instance made this
     * way can keep a null skuId.
     */
    public BillingFlowParams() {

    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public void setLanguageId(String languageId) {
        this.languageId = languageId;
    }

    public void setSkuName(String skuName) {
        this.skuName = skuName;
    }

    public void setSkuDesc(String skuDesc) {
        this.skuDesc = skuDesc;
    }

    public void setPriceAmount(String priceAmount) {
        this.priceAmount = priceAmount;
    }

    public void setPriceCurrency(String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    public void setXuaParam(String xuaParam) {
        this.xuaParam = xuaParam;
    }

    /**
     * Builds a new HashMap on each call and adds a key only when its field is non-null with length
     * above zero. For example, skuId "a1" with languageId "" and roleId null yields a map holding
     * just sku_id=a1. Entry order is not kept, since HashMap is unordered.
     */
    public Map<String, String> generateQueryParams() {
        Map<String, String> params = new HashMap<>();
        // build() guarantees a non-empty skuId, but objects filled through the setters alone can
        // still reach here without one, so the check is kept.
        if (skuId != null && skuId.length() != 0) {
            params.put(QUERY_PARAM_SKU_ID, skuId);
        }

        if (extra != null && extra.length() != 0) {
            params.put(QUERY_PARAM_EXTRA, extra);
        }

        if (roleId != null && roleId.length() != 0) {
            params.put(QUERY_PARAM_ROLE_ID, roleId);
        }

        if (serverId != null && serverId.length() != 0) {
            params.put(QUERY_PARAM_SERVER_ID, serverId);
        }

        if (regionId != null && regionId.length() != 0) {
            params.put(QUERY_PARAM_REGION_ID, regionId);
        }

        if (languageId != null && languageId.length() != 0) {
            params.put(QUERY_PARAM_LANGUAGE_ID, languageId);
        }

        if (skuName != null && skuName.length() != 0) {
            params.put(QUERY_PARAM_SKU_NAME, skuName);
        }

        if (priceAmount != null && priceAmount.length() != 0) {
            params.put(QUERY_PARAM_GOOD_PRICE_AMOUNT, priceAmount);
        }

        if (priceCurrency != null && priceCurrency.length() != 0) {
            params.put(QUERY_PARAM_GOOD_PRICE_CURRENCY, priceCurrency);
        }

        if (xuaParam != null && xuaParam.length() != 0) {
            params.put(QUERY_PARAM_XUA, xuaParam);
        }

        return params;
    }

    /**
     * Every field starts as an empty string, so values never set reach the built object as empty
     * and are later dropped from the query map. Passing null to a with* method stores null, which
     * build() rejects for clientId and skuId and copies unchanged for the rest.
     */
    public static class Builder {

        private String clientId = "";
        private String roleId = "";
        private String serverId = "";
        private String skuId = "";
        private String extra = "";
        private String regionId = "";
        private String languageId = "";
        private String skuName = "";
        private String skuDesc = "";
        private String goodPriceAmount = "";
        private String goodPriceCurrency = "";
        private String xuaParam = "";

        public Builder withClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder withRoleId(String roleId) {
            this.roleId = roleId;
            return this;
        }

        public Builder withServerId(String serverId) {
            this.serverId = serverId;
            return this;
        }

        public Builder withSkuId(String skuId) {
            this.skuId = skuId;
            return this;
        }

        public Builder withExtra(String extra) {
            this.extra = extra;
            return this;
        }

        public Builder withRegionId(String regionId) {
            this.regionId = regionId;
            return this;
        }

        public Builder withLanguageId(String languageId) {
            this.languageId = languageId;
            return this;
        }

        public Builder withSkuName(String skuName) {
            this.skuName = skuName;
            return this;
        }

        public Builder withSkuDesc(String skuDesc) {
            this.skuDesc = skuDesc;
            return this;
        }

        public Builder withPriceAmount(String goodPriceAmount) {
            this.goodPriceAmount = goodPriceAmount;
            return this;
        }

        public Builder withPriceCurrency(String goodPriceCurrency) {
            this.goodPriceCurrency = goodPriceCurrency;
            return this;
        }

        public Builder withXuaParam(String xuaParam) {
            this.xuaParam = xuaParam;
            return this;
        }

        /**
         * The new object is allocated before validation, but nothing is copied onto it until both
         * checks pass; on failure it is simply discarded.
         */
        public BillingFlowParams build() {
            final BillingFlowParams billingFlowParams = new BillingFlowParams();
            // Both null and empty fail. The checked IllegalAccessException is wrapped in
            // RuntimeException so build() needs no throws clause.
            if (clientId == null || clientId.isEmpty()) {
                throw new RuntimeException(
                        new IllegalAccessException("clientId can't be null"));
            }
            // The thrown type is RuntimeException here too, so a catch block must look at
            // getCause() to tell a missing skuId from a missing clientId.
            if (skuId == null || skuId.isEmpty()) {
                throw new RuntimeException(
                        new IllegalArgumentException("skuId can't be null"));
            }
            // Each value is copied as given, including a null stored by a with* method, which
            // generateQueryParams later skips.
            billingFlowParams.setSkuId(skuId);
            billingFlowParams.setRoleId(roleId);
            billingFlowParams.setServerId(serverId);
            billingFlowParams.setExtra(extra);
            billingFlowParams.setRegionId(regionId);
            billingFlowParams.setLanguageId(languageId);
            billingFlowParams.setSkuName(skuName);
            billingFlowParams.setSkuDesc(skuDesc);
            billingFlowParams.setPriceAmount(goodPriceAmount);
            billingFlowParams.setPriceCurrency(goodPriceCurrency);
            billingFlowParams.setXuaParam(xuaParam);
            return billingFlowParams;
        }
    }
}
