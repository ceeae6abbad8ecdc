package com.rentania.upspm;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "app.ohmee.upspm";
  public static final String BRAND = "ohmee";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1150;
  public static final String VERSION_NAME = "262";
}
