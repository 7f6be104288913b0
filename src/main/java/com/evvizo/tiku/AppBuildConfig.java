/*
 * Holds compile-time constants that describe this build: release type, non-debug mode,
 * distribution channel, version code and name, and no forced update.
 */
package com.evvizo.tiku;

public final class AppBuildConfig {

	public static final boolean DEBUG_MODE = false;

	public static final String BUILD_TYPE = "release";

	public static final String PACKAGE_NAME = "com.zhongyuedu.nurse";

	public static final String CHANNEL = "ali";

	public static final int VERSION_CODE = 3;

	public static final String VERSION_NAME = "1.0.3";

	public static final boolean FORCE_UPDATE = false;

}
