package com.dradavo.plusauth2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dradavo.plusauth2";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1914211032;
  public static final String VERSION_NAME = "2.14.0";
}
