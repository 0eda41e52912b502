/*
 * Races location updates against a main-looper timeout to produce a single answer. start registers
 * for updates on each enabled provider and schedules run. Whichever of onLocationChanged and run
 * comes first sets done, stops the updates and calls the result, and the later one returns at
 * once.
 */
package com.jalvito.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * One location request (see LocationUtil): listens on the enabled gps and network providers and
 * hands the first fix to the LocationResult, once. When the timeout passes first it hands over the
 * newer last known fix of those providers, or null. Everything runs on the main looper.
 */
public class LocationExecutor implements LocationListener, Runnable {

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final LocationManager locationManager;
	private final LocationResult result;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Read and written only on the main looper, where both the updates and the timeout are
	 * delivered.
	 */
	private boolean done = false;

	LocationExecutor(LocationManager locationManager, LocationResult result) {
		this.locationManager = locationManager;
		this.result = result;
	}

	void start(int timeoutMs) {
		for (String provider : PROVIDERS) {
			// With neither provider enabled nothing is registered, and only the timeout can
			// answer, with null.
			if (locationManager.isProviderEnabled(provider))
				locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
		}
		handler.postDelayed(this, timeoutMs);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (done)
			return;
		done = true;
		// Removing the pending timeout keeps run from firing later.
		handler.removeCallbacks(this);
		locationManager.removeUpdates(this);
		result.gotLocation(location);
	}

	/** Timeout. */
	@Override
	public void run() {
		if (done)
			return;
		done = true;
		locationManager.removeUpdates(this);
		Location best = null;
		for (String provider : PROVIDERS) {
			if (!locationManager.isProviderEnabled(provider))
				continue;
			Location last = locationManager.getLastKnownLocation(provider);
			// A strictly newer fix wins, so on equal times the gps fix, checked first, stays.
			if (last != null && (best == null || last.getTime() > best.getTime()))
				best = last;
		}
		result.gotLocation(best);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
