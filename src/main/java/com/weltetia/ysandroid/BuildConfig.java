package com.weltetia.ysandroid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.weltetia.ysandroid";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.30";
  public static final int VERSION_CODE = 434;
}
