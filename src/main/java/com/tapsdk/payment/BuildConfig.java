package com.tapsdk.payment;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.tapsdk.payment";
  public static final String BUILD_TYPE = "release";
  public static final String BASE_SERVER_URL_CN = "https://tds-tapsdk.cn.tapapis.com";
  public static final String BASE_SERVER_URL_IO = "https://tds-tapsdk0.intl.tapapis.com";
  public static final String BASE_WEB_URL_CN = "https://tds-payment.tapapis.cn";
  public static final String BASE_WEB_URL_IO = "https://tds-payment.tapapis.cn";
  public static final int SDK_VERSION_CODE = 31803001;
  public static final String SDK_VERSION_NAME = "3.18.3";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
}
