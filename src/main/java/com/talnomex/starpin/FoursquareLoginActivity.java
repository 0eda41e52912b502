/*
 * Sets up the inherited SocialsActivity for Foursquare's OAuth2 token flow, with client ID,
 * redirect URI and authorization URL assigned before super.onCreate runs, and reports session
 * start, stop and page views to Flurry.
 */
package com.talnomex.starpin;

import android.os.Bundle;

import com.flurry.android.FlurryAgent;

public class FoursquareLoginActivity extends SocialsActivity {

	@Override
	protected void onStart()

	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
	}

	@Override
	protected void onStop()

	{
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID";
		REDIRECT_URI = "http://starpin.example/profile/connect/foursquare%3fdevice=android";
		URL = "https://foursquare.com/oauth2/authenticate?client_id=" + CLIENT_ID + "&response_type=token&redirect_uri=" + REDIRECT_URI;
		super.onCreate(savedInstanceState);

		FlurryAgent.onPageView();
		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

}
