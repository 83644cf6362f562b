package com.pelmevo.ios;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelmevo.ios";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 202502;
  public static final String VERSION_NAME = "2.10.15";
}
