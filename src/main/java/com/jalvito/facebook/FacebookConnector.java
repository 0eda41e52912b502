/*
 * Binds one Facebook session to an activity. login runs the SDK's authorize with the given
 * permissions and, when the dialog completes, notifies every SessionEvents auth listener. logout
 * ends the session using the application context.
 */
package com.jalvito.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.android.Facebook;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Holds one Facebook session for a screen and reports the login through SessionEvents.
 */
public class FacebookConnector {

	private final Facebook facebook;
	private final Activity activity;
	private final Context appCtx;
	private final String[] permissions;

	public FacebookConnector(String appId, Activity activity, Context appCtx, String[] permissions) {
		// Built with the app id only; the session exists once authorize completes.
		this.facebook = new Facebook(appId);
		this.activity = activity;
		this.appCtx = appCtx;
		this.permissions = permissions;
	}

	public Facebook getFacebook() {
		return facebook;
	}

	/**
	 * Authorizes; the Facebook object then holds the session, and the auth listeners'
	 * onAuthSucceed runs (UI thread).
	 */
	public void login() {
		facebook.authorize(activity, permissions, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				SessionEvents.onLoginSuccess();
			}
		});
	}

	/**
	 * Passes the SDK's network exceptions to the caller.
	 */
	public void logout() throws MalformedURLException, IOException {
		facebook.logout(appCtx);
	}
}
