/*
 * Hosts a WebView on the provider's page and watches every navigation for the redirect through
 * catchRedirect, which both WebViewClient hooks call.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * OAuth implicit-grant login in a WebView. A subclass sets CLIENT_ID, REDIRECT_URI and URL before
 * super.onCreate. The redirect to REDIRECT_URI ends the screen with RESULT_OK and the String extra
 * "token_id" = the URL fragment ("access_token=...").
 */
public class SocialsActivity extends Activity {

	protected String CLIENT_ID;
	protected String REDIRECT_URI;
	protected String URL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the redirect itself.
				return catchRedirect(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Also checks pages as they start, which catches loads that do not go through
				// shouldOverrideUrlLoading.
				catchRedirect(url);
			}
		});
		setContentView(webView);
		webView.loadUrl(URL);
	}

	/** True when url is the redirect (the screen then finishes). */
	private boolean catchRedirect(String url) {
		// The redirect URI may be written with %3f for '?'; the provider sends it decoded.
		String decoded = REDIRECT_URI.replace("%3f", "?").replace("%3F", "?");
		// REDIRECT_URI must be set by the subclass first, or the replace above throws. A URI
		// written with cb%3fk=v also matches a URL that starts with cb?k=v.
		if (url == null || !(url.startsWith(REDIRECT_URI) || url.startsWith(decoded))) {
			return false;
		}
		// Both hooks can fire for the same redirect; once finishing, the result is not set again.
		if (!isFinishing()) {
			int hash = url.indexOf('#');
			if (hash >= 0) {
				// Everything after the first '#' is returned, so a URL ending in #access_token=abc
				// gives "access_token=abc".
				setResult(RESULT_OK, new Intent().putExtra("token_id", url.substring(hash + 1)));
			} else {
				// A redirect without a fragment, such as an error in the query, cancels.
				setResult(RESULT_CANCELED);
			}
			finish();
		}
		return true;
	}
}
