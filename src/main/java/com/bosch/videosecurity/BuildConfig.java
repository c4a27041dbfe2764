package com.bosch.videosecurity;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.bosch.onsite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ARM8";
  public static final int VERSION_CODE = 400302041;
  public static final String VERSION_NAME = "3.2.4.125-ARM8";
}
