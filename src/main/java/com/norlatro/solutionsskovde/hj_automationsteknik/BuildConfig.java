package com.norlatro.solutionsskovde.hj_automationsteknik;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norlatro.jetlogger.bt";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.8";
  public static final int VERSION_CODE = 8;
}
