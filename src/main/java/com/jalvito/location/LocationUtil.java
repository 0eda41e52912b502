/*
 * Starts location requests with a 20-second default timeout, each handled by its own
 * LocationExecutor.
 */
package com.jalvito.location;

import com.jalvito.App;

public class LocationUtil {

	private static final int DEFAULT_TIMEOUT = 20000;

	public static void getLocation(LocationExecutor.LocationResult result) {
		getLocation(result, DEFAULT_TIMEOUT);
	}

	/**
	 * Asks App.locationManager for a fix. The result gets exactly one call, later and on the main
	 * thread: the first fix, or at timeoutMs the last known fix or null.
	 */
	public static void getLocation(LocationExecutor.LocationResult result, int timeoutMs) {
		// App.locationManager is set in App.onCreate, so this relies on the application having
		// started.
		new LocationExecutor(App.locationManager, result).start(timeoutMs);
	}
}
