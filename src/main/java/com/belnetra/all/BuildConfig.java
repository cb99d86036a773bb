package com.belnetra.all;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belnetra.all";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final String CHANNEL = "direct";
  public static final int VERSION_CODE = 10106;
  public static final String VERSION_NAME = "1.1.6";
}
