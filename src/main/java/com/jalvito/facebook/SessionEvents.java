/*
 * Broadcasts a Facebook login success to every registered listener, through static state shared by
 * all screens.
 */
package com.jalvito.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Static registry of Facebook auth listeners. Listeners are kept until removed.
 */
public class SessionEvents {

	private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();

	public static void addAuthListener(AuthListener listener) {
		// There is no duplicate check, so a listener added twice is called twice per login.
		authListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		// Removes only the first matching entry.
		authListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		// A copy, so a listener may add another one while being called.
		for (AuthListener listener : new ArrayList<AuthListener>(authListeners)) {
			listener.onAuthSucceed();
		}
	}

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}
}
