/*
 * Runs the Twitter OAuth exchange on an AsyncTask with no layout, stores the two credentials and
 * closes with a result code.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.jalvito.util.LogUtil;

import twitter.oauth.TwitterOAuthProvider;

/**
 * Twitter OAuth 1.0a: request token, approval, access token. Stores "oauth_token" and
 * "oauth_token_secret" in the default SharedPreferences and returns RESULT_OK.
 */
public class PrepareRequestTokenActivity extends Activity {

	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	/**
	 * A custom scheme, so the callback is not an ordinary web page.
	 */
	private static final String CALLBACK_URL = "x-oauthflow-twitter://callback";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The token requests are network calls, so they run off the UI thread.
		new AsyncTask<Void, Void, String[]>() {
			@Override
			protected String[] doInBackground(Void... params) {
				try {
					TwitterOAuthProvider provider = new TwitterOAuthProvider(CONSUMER_KEY, CONSUMER_SECRET);
					// The provider returns the callback URL the user's approval leads to.
					Uri callback = Uri.parse(provider.retrieveRequestToken(CALLBACK_URL));
					// Index 0 is the access token and index 1 its secret, as stored below.
					return provider.retrieveAccessToken(callback.getQueryParameter("oauth_token"),
							callback.getQueryParameter("oauth_verifier"));
				} catch (Exception e) {
					// Any exception at any step ends as null, and so as RESULT_CANCELED.
					LogUtil.logE("Twitter OAuth failed", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(String[] tokens) {
				if (tokens != null) {
					// onPostExecute runs on the UI thread, after the activity has waited with no
					// screen.
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PrepareRequestTokenActivity.this).edit();
					editor.putString("oauth_token", tokens[0]);
					editor.putString("oauth_token_secret", tokens[1]);
					// commit writes synchronously, so a caller that checks
					// TwitterUtils.isAuthenticated on the result already finds both keys.
					editor.commit();
					setResult(RESULT_OK);
				} else {
					setResult(RESULT_CANCELED);
				}
				finish();
			}
		}.execute();
	}
}
