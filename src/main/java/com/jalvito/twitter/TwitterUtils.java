/*
 * Tells from stored preferences whether Twitter credentials exist; a missing key reads as an empty
 * string and counts as absent.
 */
package com.jalvito.twitter;

import android.content.SharedPreferences;

public class TwitterUtils {

	/** True when a Twitter access token and secret are stored (no network check). */
	public static boolean isAuthenticated(SharedPreferences prefs) {
		String token = prefs.getString("oauth_token", "");
		String secret = prefs.getString("oauth_token_secret", "");
		return token.length() > 0 && secret.length() > 0;
	}
}
