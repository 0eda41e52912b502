/*
 * Holds the Facebook permission names and the application id as shared string constants.
 */
package com.jalvito.facebook;

public class FacebookUtil {
	public static final String FACEBOOK_PERMISSION_PUBLISH = "publish_stream";
	public static final String FACEBOOK_PERMISSION_EMAIL = "email";
	public static final String FACEBOOK_PERMISSION = "offline_access";
	public static final String FACEBOOK_PERMISSION_FRIEND = "read_friendlists";
	public static final String FACEBOOK_APPID = "YOUR_FACEBOOK_APP_ID";
}
