package com.welmevel.sup.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welmevel.supremacy1914";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "s1914";
  public static final int VERSION_CODE = 232;
  public static final String VERSION_NAME = "0.232";
  public static final String welmevelAppLevel = "live";
}
