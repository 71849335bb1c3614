package com.pritavan.ypp.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  // Field from default config.
  public static final String LIBRARY_PACKAGE_NAME = "com.pritavan.ypp.sdk";
  @Deprecated
  public static final String APPLICATION_ID = "com.pritavan.ypp.sdk";
  public static final String BUILD_TYPE = "prod";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
