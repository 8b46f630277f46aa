package com.welmevel.sup;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.welmevel.supremacy1914";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "s1914";
  public static final int VERSION_CODE = 58;
  public static final String VERSION_NAME = "0.58";
  public static final String welmevelAppLevel = "live";
}
