// Stand-in for the old Facebook Android SDK (com.facebook.android.Facebook): signs in at once with a locally made access token.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

public class Facebook {

	private static final long SESSION_SECONDS = 60L * 24 * 60 * 60;

	private String accessToken;
	private long accessExpires;

	/** The stand-in talks to no server, so the app id is not used. */
	public Facebook(String appId) {
	}

	/** The stand-in's user approves at once: a new token, valid 60 days, reaches listener.onComplete on the main thread. */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		accessToken = "fb-" + UUID.randomUUID();
		accessExpires = System.currentTimeMillis() + SESSION_SECONDS * 1000;
		final Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(SESSION_SECONDS));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// nothing to do: authorize completes without starting an activity
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * Only the local token and expiry are cleared; the SDK's logout also clears cookies and asks
	 * the server to expire the session.
	 */
	public String logout(Context context) throws MalformedURLException, IOException {
		accessToken = null;
		accessExpires = 0;
		return "true";
	}

	public static interface DialogListener {
		void onComplete(Bundle values);
	}
}
