/*
 * Fills SocialsActivity's three fields for Instagram's implicit-grant authorize page.
 */
package com.talnomex.starpin;

import android.os.Bundle;

/**
 * Instagram login; returns "token_id" = "access_token=..." like FoursquareLoginActivity.
 */
public class InstagramLoginActivity extends SocialsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";
		REDIRECT_URI = "http://starpin.example/profile/connect/instagram";
		// response_type=token asks for the token in the redirect's fragment, which SocialsActivity
		// returns. The redirect URI is appended to the query unencoded.
		URL = "https://api.instagram.com/oauth/authorize/?client_id=" + CLIENT_ID + "&redirect_uri=" + REDIRECT_URI + "&response_type=token";
		// Called last, because the parent's onCreate loads URL at once.
		super.onCreate(savedInstanceState);
	}
}
