// Stand-in for the old Facebook Android SDK (com.facebook.android.Util): clears the WebView cookies.
package com.facebook.android;

import android.content.Context;
import android.webkit.CookieManager;

public final class Util {

	private Util() {
	}

	/**
	 * The context goes unused here, while the SDK's version first passes it to
	 * CookieSyncManager.createInstance.
	 */
	public static void clearCookies(Context context) {
		CookieManager.getInstance().removeAllCookies(null);
	}
}
