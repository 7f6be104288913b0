/*
 * Holds the package-scoped permission string for JPush messages as a constant.
 */
package com.evvizo.tiku;

public final class PermissionConstants {

	public static final class JPush {

		public static final String MESSAGE_PERMISSION = "com.zhongyuedu.nurse.permission.JPUSH_MESSAGE";

	}

}
