/*
 * Shows a splash map while waiting for a device location, then opens the sign-in choice screen
 * when no user token is stored, or MainActivity otherwise, and finishes itself. onCreate clears
 * old cached files, adds a my-location overlay and centers the map. onResume checks that the
 * network location provider is enabled and either shows a warning or asks LocationUtil for a
 * location with a timeout of 10000. locationResult uses the location it gets, falls back to the
 * overlay's last fix, and otherwise retries through runThreadLocation with a timeout that grows on
 * each attempt.
 */
package com.talnomex.starpin;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.jalvito.App;
import com.jalvito.location.LocationExecutor;
import com.jalvito.location.LocationUtil;
import com.jalvito.util.DialogUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardManager;
import com.jalvito.view.ClusterMapView;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MyLocationOverlay;

public class SplashActivity extends RootMapActivity {
	private Context con;
	private MyLocationOverlay myLocationOverlay;
	private ClusterMapView mapView;
	/**
	 * Shared across retries, where each one adds step to time before asking again. The retries
	 * therefore use 10000, 15000, 20000 and so on.
	 */
	int time = 5000;
	int step = 5000;

	LocationExecutor.LocationResult locationResult = new LocationExecutor.LocationResult() {
		@Override
		public void gotLocation(Location location) {
			// A non-null location is stored in App so later screens can use it.
			if (location != null) {
				App.setLocation(location);
				// An empty USER_TOKEN means no stored sign-in. finish() takes the splash off the
				// back stack in both branches.
				if (PreferencesUtil.getString("USER_TOKEN").equalsIgnoreCase("")) {
					startActivity(new Intent(con, SignChooseActivity.class));
				} else {
					final Intent i = new Intent(con, MainActivity.class);
					i.putExtra("LOGIN", 1);
					startActivity(i);
				}
				finish();
			}else{
				// Without a location, the overlay's last fix is used the same way. If that is null
				// too, another request starts.
				if(myLocationOverlay.getLastFix() != null){
					App.setLocation(myLocationOverlay.getLastFix());
					if (PreferencesUtil.getString("USER_TOKEN").equalsIgnoreCase("")) {
						startActivity(new Intent(con, SignChooseActivity.class));
					} else {
						final Intent i = new Intent(con, MainActivity.class);
						i.putExtra("LOGIN", 1);
						startActivity(i);
					}
					finish();
				}else
					runThreadLocation();
			}
		}
	};


	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {

		super.onStop();

		FlurryAgent.onEndSession(this);
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		con = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		SDCardManager.getInstance().removeAllOldFiles();
		mapView = (ClusterMapView) findViewById(R.id.mapview);
		myLocationOverlay = new MyLocationOverlay(con, mapView);
		mapView.getOverlays().clear();
		mapView.getOverlays().add(myLocationOverlay);
		// Makes the overlay collect fixes, so getLastFix can serve as the fallback.
		myLocationOverlay.enableMyLocation();
		MapController mapController = mapView.getController();
		// Fixed start point in microdegrees, the unit GeoPoint takes.
		int latitude = 53723428;
		int longitude = 20476456;
		mapController.animateTo(new GeoPoint(latitude, longitude));
		mapController.setZoom(ClusterMapView.oldZoomLevel);
		// Stores the screen size in App for use by other screens.
		App.setMaxWidth(App.getScreenWidth(this));
		App.setMaxHeight(App.getScreenHeight(this));
		FlurryAgent.onPageView();
		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	@Override
	protected void onResume() {
		super.onResume();
		boolean enabledNetworkProvider = false;
		// Only enabled providers are listed, so the flag becomes true only when the network
		// provider is on.
		for (String provider : App.locationManager.getProviders(true)) {
			if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
				enabledNetworkProvider = true;
			}
		}
		if (!enabledNetworkProvider)
			DialogUtil.showDialogLocationProviderDisabled(con, con.getString(R.string.dialog_location_body),
					con.getString(R.string.dialog_location_title));
		else
			LocationUtil.getLocation(locationResult, 10000);
	}

	public void runThreadLocation() {
		// The Thread is only used as a Runnable. runOnUiThread runs it on the UI thread, and it is
		// never started.
		this.runOnUiThread(new Thread(new Runnable() {
			@Override
			public void run() {
				time += step;
				LocationUtil.getLocation(locationResult, time);
			}
		}));
	}

	/**
	 * Both handlers request a location with LocationUtil's default timeout on any message.
	 */
	public class SplashHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			LocationUtil.getLocation(locationResult);
		}
	}

	public class LocationHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			LocationUtil.getLocation(locationResult);
		}
	}
}
