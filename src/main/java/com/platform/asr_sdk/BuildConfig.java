package com.platform.asr_sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.platform.asr_sdk";
  public static final String BUILD_TYPE = "release";
  public static final String VersionName = "1.0.2.0";
}
