package com.bravelin.network;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  // Fields from default config.
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.bravelin.network";
  public static final String BUILD_TYPE = "release";
  // Field from build type: release
  public static final boolean IS_THUNDER = false;
}
