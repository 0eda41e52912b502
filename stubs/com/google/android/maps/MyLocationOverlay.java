// Stand-in for the Google Maps v1 add-on (com.google.android.maps): follows the device location and draws it as a dot.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class MyLocationOverlay extends Overlay implements LocationListener {

	private static final String[] PROVIDERS = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };

	private final LocationManager locationManager;
	private final MapView mapView;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private Location lastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
		paint.setColor(0xFF2A7FFF);
		radius = 6 * context.getResources().getDisplayMetrics().density;
	}

	/** Listens to the network and gps providers that exist and are enabled; false if none. */
	public synchronized boolean enableMyLocation() {
		boolean any = false;
		for (String provider : PROVIDERS) {
			try {
				if (locationManager.isProviderEnabled(provider)) {
					locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
					any = true;
				}
			} catch (Exception e) {
				// provider missing or not permitted
			}
		}
		return any;
	}

	public synchronized void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	/** The latest fix received, else the newest last known location of the enabled providers. */
	public synchronized Location getLastFix() {
		if (lastFix != null)
			return lastFix;
		Location best = null;
		for (String provider : PROVIDERS) {
			try {
				if (locationManager.isProviderEnabled(provider)) {
					Location l = locationManager.getLastKnownLocation(provider);
					if (l != null && (best == null || l.getTime() > best.getTime()))
						best = l;
				}
			} catch (Exception e) {
				// provider missing or not permitted
			}
		}
		return best;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		lastFix = location;
		mapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Location fix = getLastFix();
		if (shadow || fix == null)
			return;
		Point p = mapView.getProjection().toPixels(
				new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6)), null);
		// Unlike the Maps add-on, only a fixed-size dot is drawn, with no accuracy circle around
		// it.
		canvas.drawCircle(p.x, p.y, radius, paint);
	}
}
