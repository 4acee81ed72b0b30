package com.bravelin.api;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String LIBRARY_PACKAGE_NAME = "com.bravelin.api";
    public static final boolean IS_THUNDER = false;
}
