package com.obmevio.unity;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.obmevio.unity";
  @Deprecated
  public static final String APPLICATION_ID = "com.obmevio.unity";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "master";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "2.4.2";
}
