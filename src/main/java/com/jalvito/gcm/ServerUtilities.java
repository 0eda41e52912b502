/*
 * Reports this device's GCM registration to the backend and withdraws it at logout. register posts
 * synchronously and marks the registration on the server flag and in preferences only when the
 * reply parses as valid. unregister_logout clears the server flag at once and sends its request on
 * a background thread. It authorizes that request with the user token captured on the calling
 * thread.
 */
package com.jalvito.gcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.LogUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Tells the backend about this device's GCM registration id.
 */
public final class ServerUtilities {

	/**
	 * Blocking; call off the UI thread. On success the id is stored as GCM_TOKEN.
	 */
	public static boolean register(Context context, String regId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("regId", regId);
		params.put("device", "android");
		try {
			byte[] response = WebServiceClient.doPost(CommonUtilities.SERVER_URL, params);
			// Any other reply, or an exception, returns false and leaves the registered flag and
			// GCM_TOKEN unchanged.
			if (new JSonParser().isValid(response)) {
				GCMRegistrar.setRegisteredOnServer(context, true);
				PreferencesUtil.putString("GCM_TOKEN", regId);
				return true;
			}
		} catch (Exception e) {
			LogUtil.logE("GCM register failed", e);
		}
		return false;
	}

	/**
	 * Called on the UI thread just before the prefs are cleared: the token is read now and the
	 * request runs on its own thread.
	 */
	public static void unregister_logout(Context context, String regId) {
		final String token = PreferencesUtil.getString(PreferencesUtil.USER_TOKEN);
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("regId", regId));
		params.add(new BasicNameValuePair("device", "android"));
		// Cleared before the request is sent, so the local flag reads as unregistered even when
		// the request later fails.
		GCMRegistrar.setRegisteredOnServer(context, false);
		new Thread() {
			@Override
			public void run() {
				// A fresh client per call; the finally block shuts its connection manager down
				// whether the post succeeds or throws.
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					HttpPost request = new HttpPost(CommonUtilities.SERVER_URL_UNREGISTER);
					request.addHeader("Authorization", "Basic " + token);
					request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
					HttpResponse response = client.execute(request);
					if (response.getEntity() != null) {
						// Reading the entity to its end releases the connection before the
						// shutdown.
						response.getEntity().consumeContent();
					}
				} catch (Exception e) {
					LogUtil.logE("GCM unregister failed", e);
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		}.start();
	}
}
