package com.alvoro.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alvoro.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "xiaomi";
  public static final int VERSION_CODE = 43;
  public static final String VERSION_NAME = "0.8.4";
  public static final String CHANNEL = "xiaomi";
}
