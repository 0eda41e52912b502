/*
 * Keeps process-wide static state for the rest of the app. onCreate captures the application
 * context and the location service and fills the screen-based image sizes before any activity
 * runs, so the static getters here only hold real values after that. The login-flow activities are
 * collected in startingActivity and finished together by clearLoginStack. The location and the own
 * user are plain static slots that callers set and read, and nothing in this class refreshes them.
 */
package com.jalvito;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.DisplayMetrics;

import com.jalvito.data.User;

/**
 * Application class (manifest android:name). Holds the app-wide static state: context, location,
 * own user, screen based image sizes and the activities of the login flow.
 */
public class App extends Application {

	private static Context context;
	private static Location location;
	/**
	 * Full display height from initSizes; unlike the other sizes it is reachable only through
	 * getMaxHeight and setMaxHeight.
	 */
	private static int maxHeight;

	public static LocationManager locationManager;
	/** Own user, set when the own profile is loaded. */
	public static User MyUser;
	/** Activities of the login flow, finished by clearLoginStack. */
	public static List<Activity> startingActivity = new ArrayList<Activity>();
	public static boolean isNotification = false;

	/** Image sizes used in picture URLs (px): timeline width x height, grid cell, largest side. */
	public static int maxWidth;
	public static int maxHeightTimeline;
	public static int maxGridPostSize;
	public static int maxDimension;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any activity starts, so PreferencesUtil's static init can use it.
		context = getApplicationContext();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		initSizes(context);
	}

	public static Context getContext() {
		return context;
	}

	public static Location getLocation() {
		return location;
	}

	public static void setLocation(Location l) {
		location = l;
	}

	public static void clearLoginStack() {
		for (Activity a : startingActivity) {
			a.finish();
		}
		// Emptying the list after finishing drops the references, so a second call does not finish
		// the same activities again.
		startingActivity.clear();
	}

	/**
	 * Sizes from the display: timeline picture is the screen width by 2/3 of it (as in PostAdapter),
	 * a grid cell a quarter of the width (four per row), the largest picture the longer screen side.
	 */
	public static void initSizes(Context con) {
		DisplayMetrics dm = con.getResources().getDisplayMetrics();
		maxWidth = dm.widthPixels;
		maxHeight = dm.heightPixels;
		// Multiplying before dividing keeps precision: a 1080 px wide screen gives 2 * 1080 / 3 =
		// 720, and a 1000 px one gives 666.
		maxHeightTimeline = 2 * maxWidth / 3;
		// For example, 1080 / 4 = 270 px per cell; integer division drops the remainder of a width
		// not divisible by four.
		maxGridPostSize = maxWidth / 4;
		maxDimension = Math.max(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * Measures the activity's display on every call instead of using the width cached by
	 * initSizes.
	 */
	public static int getScreenWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	public static int getScreenHeight(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	/**
	 * Overrides only maxWidth; maxHeightTimeline and maxGridPostSize keep the values initSizes
	 * derived.
	 */
	public static void setMaxWidth(int width) {
		maxWidth = width;
	}

	public static void setMaxHeight(int height) {
		maxHeight = height;
	}

	public static int getMaxWidth() {
		return maxWidth;
	}

	public static int getMaxHeight() {
		return maxHeight;
	}
}
