package com.drasaria.wsautool;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.drasaria.wsautool";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 173;
  public static final String VERSION_NAME = "2.0.57";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "32304641373843";
}
