package com.elvitec.lookpass;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elvitec.lookpass";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "2.3.8";
}
