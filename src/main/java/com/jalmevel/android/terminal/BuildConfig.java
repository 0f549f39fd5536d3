package com.jalmevel.android.terminal;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalmevel.android.terminal.strapoint";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "strapoint";
  public static final int VERSION_CODE = 2836;
  public static final String VERSION_NAME = "2.8.36";
}
