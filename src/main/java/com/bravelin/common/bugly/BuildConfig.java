package com.bravelin.common.bugly;

/**
 * Aggregate the build-time information of the library.
 */
public final class BuildConfig {
    /**
     * Indicate if the library is a debug build or a release build.
     */
    public static final boolean DEBUG = false;

    public static final String LIBRARY_PACKAGE_NAME = "com.bravelin.common.bugly";

    /**
     * Indicate the build type of the build
     * */
    public static final String BUILD_TYPE = "release";

    public static final boolean IS_THUNDER = false;
}
