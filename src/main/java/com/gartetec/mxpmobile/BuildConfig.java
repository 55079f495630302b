package com.gartetec.mxpmobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.gartetec.mxpmobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 100062;
  public static final String VERSION_NAME = "1.62";
}
