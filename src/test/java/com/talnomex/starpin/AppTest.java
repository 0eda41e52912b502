/*
 * Shared test base. Its runner starts the backend server and keeps the backend package out of
 * Robolectric's instrumented class loader. setUpHost runs before each test: it turns one sandbox
 * feature flag off and points PreferencesUtil at the current application's preferences. Tests then
 * drive the app through static helpers. waitFor and idle run the main looper, and touch sends down
 * and up events through the root view. top links stacked children to their TabActivityGroup before
 * reading the current one, and giveFix enables the network provider and pushes a location. Every
 * helper assumes setUpHost has already run for the current test.
 */
package com.talnomex.starpin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.jalvito.util.PreferencesUtil;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

/** Base of the app's tests: the backend stand-in, the host flags that let tab groups start children, waiting. */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {

	/** Starts the backend stand-in once, outside Robolectric's sandbox (its TLS runs on the JVM's own providers). */
	public static class Runner extends RobolectricTestRunner {
		/**
		 * Called for each test class run with this runner, so every class reaches
		 * BackendServer.startOnce before its first test sandbox exists.
		 */
		public Runner(Class<?> testClass) throws Exception {
			super(testClass);
			BackendServer.startOnce();
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// Packages under backend. are left unacquired, so the sandbox loads them through the
			// JVM's class loader. The server classes are then shared with the instance started in
			// the constructor instead of being reloaded for each sandbox.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("backend.").build();
		}
	}

	@Before
	public void setUpHost() {
		// The fake wraps the real flags, so only FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT is
		// overridden. Storing it in Flags' static FEATURE_FLAGS field makes every read of that
		// flag during the test see false.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		// PreferencesUtil keeps the preferences of the first test's context in a static field.
		PreferencesUtil.settings = PreferenceManager.getDefaultSharedPreferences(context());
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (background AsyncTask work included), 20 s at most. */
	protected static void waitFor(BooleanSupplier condition) {
		// The deadline is wall-clock time. Each round idles the looper, checks the condition, then
		// sleeps 30 ms so background threads can post their results. At most about 666 rounds fit
		// into 20 s before the AssertionError.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				// Interruption is rethrown unchecked so that callers need not declare
				// InterruptedException.
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("timed out waiting");
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A finger's tap at the view's on-screen centre: down and up dispatched to its window at that point, so the
	 * tap lands on whatever the layout shows there.
	 */
	protected static void touch(View v) {
		touch(v, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	/** The same tap at (dx, dy) inside the view. */
	protected static void touch(View v, float dx, float dy) {
		// Coordinates are window-relative because getLocationInWindow gives the view's top-left
		// corner. For example, a view at (100, 200) sized 80x40 is tapped at (140, 220) by the
		// one-argument form.
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + dx, y = at[1] + dy;
		long t = SystemClock.uptimeMillis();
		// Both events go to the root view rather than to v, so hit-testing decides which view
		// receives them. The up event is stamped 50 ms after the down event, and idle then runs
		// whatever the click posted.
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/**
	 * The group's top child. Robolectric answers a child's getParent() only from what a test sets, where Android
	 * answers the group that started it: every child in the group's stack gets the group as its parent.
	 */
	protected static Activity top(TabActivityGroup group) {
		// Parents are set for every id on the stack, not only the top one, so a lower child that
		// runs later also finds the group.
		for (String id : group.getStack())
			shadowOf(group.getLocalActivityManager().getActivity(id)).setParent(group);
		return group.getLocalActivityManager().getCurrentActivity();
	}

	/** Turns the network provider on and gives it a fix, as the device would. */
	protected static Location giveFix(double lat, double lon) {
		// The provider is enabled before simulateLocation, so listeners registered on the network
		// provider receive this fix. The fix carries the current time and a 20 m accuracy.
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(20);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		return l;
	}
}
