package com.bravelin.core;

public final class BuildConfig {
	public static final boolean DEBUG = Boolean.parseBoolean("false");
	public static final String LIBRARY_PACKAGE_NAME = "com.bravelin.core";
	public static final String BUILD_TYPE = "release";
	public static final boolean IS_THUNDER= Boolean.parseBoolean("false");
}
