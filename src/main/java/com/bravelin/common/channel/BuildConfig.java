package com.bravelin.common.channel;

public final class BuildConfig {
	public static final boolean DEBUG = Boolean.parseBoolean("false");
	public static final String LIBRARY_PACKAGE_NAME = "com.bravelin.common.channel";
	public static final String BUILD_TYPE = "release";
	public static final boolean IS_THUNDER= Boolean.parseBoolean("false");
}
