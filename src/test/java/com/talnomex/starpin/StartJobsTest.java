/*
 * Drives the app's start-up and its main tab screen under Robolectric, against a live backend
 * reached through WebServiceClient. The splash tests switch the network location provider on or
 * off, feed fixes through the inherited giveFix, and read which screen the splash starts next. The
 * tab tests first register a fresh user so MainActivity and each TabActivityGroup start signed in.
 * They then push and pop children through each group's LocalActivityManager. The push-message test
 * carries a registration and then a message through GCMIntentService to the notification button
 * and the status bar, waiting on its worker thread with waitFor.
 */
package com.talnomex.starpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalvito.App;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardManager;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

/** Issue 5: the launch, the main tabs and their groups, push messages. MainActivity runs with the real TabHost. */
@Config(shadows = { StartApp.RealTabHost.class, StartApp.RealTabSpec.class, StartApp.RealTabActivity.class })
public class StartJobsTest extends AppTest {

	// Robolectric's LocationManager shadow reports the network provider as enabled; with it off,
	// the splash shows the location warning dialog instead of waiting for a fix.
	private static void networkProviderOn() {
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	// The random eight-character nickname keeps each user new on the shared backend, so
	// registration cannot clash with an earlier run; the user id is then read back from
	// preferences, where the login left it, and must parse as an int.
	private static int registerAndLogin() throws Exception {
		String name = "u" + UUID.randomUUID().toString().substring(0, 8);
		Map<String, String> p = new HashMap<String, String>();
		p.put("email", name + "@mail.example");
		p.put("nickname", name);
		p.put("password", "secret1");
		byte[] answer = WebServiceClient.doPost("http://api.service.example/api/users/register", p);
		assertTrue(new JSonParser().getLoginResponse(new ByteArrayInputStream(answer)));
		return Integer.parseInt(PreferencesUtil.getString(PreferencesUtil.USER_ID));
	}

	// Tab tags are the tab name strings, so one resource id gives both the label and the key used
	// by getActivity and setCurrentTabByTag.
	private static String tag(int id) {
		return context().getString(id);
	}

	/** MainActivity as the splash leaves it: a logged-in user and a fix in App. */
	private static ActivityController<MainActivity> startMain(Intent intent) {
		// Setting App's location directly stands in for what the splash would have stored, so
		// MainActivity can start without going through the splash; setup() then drives create,
		// start and resume.
		App.setLocation(giveFix(52.2297, 21.0122));
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	// Each tab's content is a TabActivityGroup that MainActivity's LocalActivityManager keeps
	// under the tab's tag; the cast throws if that tab holds another kind of activity.
	private static TabActivityGroup group(MainActivity main, int tabId) {
		return (TabActivityGroup) main.getLocalActivityManager().getActivity(tag(tabId));
	}

	// The cache cleanup, the stored fix and the choice of next screen are checked twice: first
	// without a USER_TOKEN (sign-in chooser), then with one (main screen).
	@Test
	public void launchStoresTheFixClearsOldCacheAndOpensSignChooseOrMain() throws Exception {
		File dir = SDCardUtil.getContentDir(context());
		dir.mkdirs();
		File old = new File(dir, "old.jpg"), fresh = new File(dir, "fresh.jpg");
		new FileOutputStream(old).close();
		new FileOutputStream(fresh).close();
		// Dated 3 days back (259,200,000 ms), so the cleanup treats this file as old, while the
		// fresh file keeps its current time.
		old.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
		SDCardManager.manager = null;
		networkProviderOn();

		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Checked right after setup(), before any idle, so the cleanup must run during the
		// splash's own start-up calls.
		assertFalse(old.exists());
		assertTrue(fresh.exists());
		Location fix = giveFix(52.2297, 21.0122);
		idle();
		// A delta of 0 demands the exact latitude that the fix gave.
		assertEquals(fix.getLatitude(), App.getLocation().getLatitude(), 0);
		// With no USER_TOKEN stored, the splash opens SignChooseActivity and finishes itself.
		assertEquals(SignChooseActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// Any non-empty token counts as signed in here; the second splash then opens MainActivity
		// with LOGIN set to 1.
		PreferencesUtil.putString(PreferencesUtil.USER_TOKEN, "some-token");
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		giveFix(52.2, 21.0);
		idle();
		Intent main = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(1, main.getIntExtra("LOGIN", -1));
	}

	@Test
	public void launchWithTheNetworkProviderOffAsksToTurnItOn() {
		// The provider is left off, so setup() shows the WarningDialog at once, and
		// getLatestDialog can read it without idling.
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		Activity splash = controller.get();
		WarningDialog dialog = (WarningDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(splash.getString(R.string.dialog_location_body),
				((TextView) dialog.findViewById(R.id.warning_dialog_text)).getText().toString());
		View settings = dialog.findViewById(R.id.warning_dialog_settings_btn);
		assertEquals(splash.getString(R.string.settings), ((TextView) settings).getText().toString());
		// The Settings button must both open the system location settings and dismiss the dialog.
		settings.performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
		assertFalse(dialog.isShowing());
		// Back from the settings with the provider on, the splash waits for a fix.
		networkProviderOn();
		// The pause and resume stand for coming back from the settings screen; the splash checks
		// the provider again on resume, and only then does the fix below lead to the next screen.
		controller.pause().resume();
		giveFix(52.2297, 21.0122);
		idle();
		assertEquals(SignChooseActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void launchWithoutAFixTriesAgainWithALongerTimeout() {
		networkProviderOn();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Each timeout without a fix starts a new request, 5 s longer than the one before (10, 10, 15 s...).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		// After the first 10 s timeout the new request keeps 10000; only the one after it grows to
		// 15000, as traced by the 20 s total idled.
		assertEquals(10000, splash.time);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		assertEquals(15000, splash.time);
		// No screen is started while every request times out without a fix.
		assertNull(shadowOf(splash).getNextStartedActivity());
		giveFix(52.2297, 21.0122);
		idle();
		assertEquals(SignChooseActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mainShowsFiveTabsAndTheCameraTabPostsThroughTheTimeline() throws Exception {
		int me = registerAndLogin();
		MainActivity main = startMain(new Intent().putExtra("LOGIN", 1)).get();
		TabHost host = main.getTabHost();
		int[] names = { R.string.tab_feed, R.string.tab_map, R.string.tab_camera, R.string.tab_activity, R.string.tab_profile };
		// Five tabs in the widget: feed, map, camera, activity and profile, in that order.
		assertEquals(5, host.getTabWidget().getTabCount());
		for (int i = 0; i < 5; i++) {
			TextView text = (TextView) host.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tabsText);
			// The camera tab (index 2) has no tabsText view, so both sides compare as null for it;
			// the other tabs show their names.
			assertEquals(i == 2 ? null : tag(names[i]), text == null ? null : text.getText().toString());
		}
		assertEquals(tag(R.string.tab_feed), host.getCurrentTabTag());
		assertTrue(group(main, R.string.tab_feed).getLocalActivityManager().getCurrentActivity() instanceof PostListActivity);

		// Selecting the camera tab does not keep it current; the host stays on the tab selected
		// before (profile) and launches the camera group for a result instead.
		host.setCurrentTabByTag(tag(R.string.tab_profile));
		host.setCurrentTabByTag(tag(R.string.tab_camera));
		assertEquals(tag(R.string.tab_profile), host.getCurrentTabTag());
		ShadowActivity.IntentForResult camera = shadowOf((Activity) main).getNextStartedActivityForResult();
		assertEquals(CameraActivityGroup.class.getName(), camera.intent.getComponent().getClassName());
		// The request code the test expects to see when MainActivity starts the camera group.
		assertEquals(901, camera.requestCode);

		// What SharePostActivity hands back through finishActivityGroupWithResult.
		File picture = new File(context().getCacheDir(), "post.jpg");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		String title = "sunset " + UUID.randomUUID();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("lat", "52.2297");
		params.put("lon", "21.0122");
		params.put("place_name", "Old Town");
		params.put("title", title);
		params.put("media_type", "0");
		// Delivering RESULT_OK with params and file_url makes MainActivity switch to tab 0 and
		// send the post; the UUID in the title lets the poll below find this post alone.
		shadowOf((Activity) main).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("params", params).putExtra("file_url", picture.getPath()));
		assertEquals(0, host.getCurrentTab());
		final String url = "http://api.photos.example/api/posts?user_id=" + me;
		// The upload finishes in the background, so the user's post list on the backend is polled
		// until it holds the title.
		waitFor(() -> {
			try {
				// A failed request counts as not yet done, so the poll goes on until waitFor gives
				// up.
				return new String(WebServiceClient.doGet(url), "UTF-8").contains(title);
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void touchReleasedOnTheSelectedTabPopsItsGroupToTheRoot() throws Exception {
		registerAndLogin();
		MainActivity main = startMain(new Intent()).get();
		TabActivityGroup feed = group(main, R.string.tab_feed);
		feed.push("About", new Intent(feed, AboutActivity.class));
		assertTrue(feed.getLocalActivityManager().getCurrentActivity() instanceof AboutActivity);

		// One ACTION_UP at (0, 0) with time 0 is enough for the tab views' touch handling; the
		// same event is sent to two tabs.
		MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
		// Releasing on a tab that is not the selected one (index 1) must leave the feed group's
		// stack as it is.
		main.getTabHost().getTabWidget().getChildTabViewAt(1).dispatchTouchEvent(up);
		idle();
		assertTrue(feed.getLocalActivityManager().getCurrentActivity() instanceof AboutActivity);
		// Releasing on the selected feed tab pops its group to the root, which is a new
		// PostListActivity marked FIRST=1.
		main.getTabHost().getTabWidget().getChildTabViewAt(0).dispatchTouchEvent(up);
		idle();
		Activity root = feed.getLocalActivityManager().getCurrentActivity();
		assertTrue(root instanceof PostListActivity);
		assertEquals(1, root.getIntent().getIntExtra("FIRST", -1));
	}

	@Test
	public void groupsPushTheirRootThenPushAndPopScreens() throws Exception {
		registerAndLogin();
		App.setLocation(giveFix(52.2297, 21.0122));
		// Each row pairs a group class with the root activity it is expected to push when created.
		Object[][] groups = { { TimelineActivityGroup.class, PostListActivity.class },
				{ MapActivityGroup.class, MapActivity.class }, { ProfileActivityGroup.class, ProfileActivity.class },
				{ NotificationsActivityGroup.class, NotificationActivity.class },
				{ CameraActivityGroup.class, CameraActivity.class },
				{ StarpinActivityGroup.class, StarpinListActivity.class } };
		for (Object[] g : groups) {
			@SuppressWarnings("unchecked")
			ActivityController<? extends TabActivityGroup> controller = Robolectric
					.buildActivity((Class<? extends TabActivityGroup>) g[0]).setup();
			TabActivityGroup group = controller.get();
			Activity root = group.getLocalActivityManager().getCurrentActivity();
			// A freshly created group shows its root, started with FIRST=1.
			assertEquals(g[1], root.getClass());
			assertEquals(1, root.getIntent().getIntExtra("FIRST", -1));

			group.push("About", new Intent(group, AboutActivity.class));
			assertTrue(group.getLocalActivityManager().getCurrentActivity() instanceof AboutActivity);
			// Back with a pushed child pops it and shows the root again.
			group.onBackPressed();
			assertEquals(g[1], group.getLocalActivityManager().getCurrentActivity().getClass());
			group.push("About", new Intent(group, AboutActivity.class));
			// A child's finish() reaches the group as finishFromChild (Robolectric's finish() only marks the child).
			group.finishFromChild(group.getLocalActivityManager().getCurrentActivity());
			assertEquals(g[1], group.getLocalActivityManager().getCurrentActivity().getClass());

			// Back at the root: the timeline and camera close, the others start a fresh root.
			group.onBackPressed();
			// Only the timeline and camera groups finish on Back at the root; the others replace
			// the root with a new one, checked again through FIRST=1.
			boolean closes = g[0] == TimelineActivityGroup.class || g[0] == CameraActivityGroup.class;
			assertEquals(g[0].toString(), closes, group.isFinishing());
			if (!closes) {
				Activity again = group.getLocalActivityManager().getCurrentActivity();
				assertEquals(g[1], again.getClass());
				assertEquals(g[0].toString(), 1, again.getIntent().getIntExtra("FIRST", -1));
			}
			controller.destroy(); // a destroyed group leaves no clear_stack receiver behind
			// The app's broadcast receivers are queried for the clear_stack action; a count of 0
			// means destroy() unregistered the group's receiver.
			assertEquals(g[0].toString(), 0, shadowOf(RuntimeEnvironment.getApplication())
					.getReceiversForIntent(new Intent("com.talnomex.clear_stack")).size());
		}
	}

	@Test
	public void pushMessagesRegisterTheDeviceAndShowOnTheButtonAndInTheStatusBar() throws Exception {
		int me = registerAndLogin();
		ActivityController<MainActivity> controller = startMain(new Intent().putExtra("LOGIN", 1));
		MainActivity main = controller.get();

		// GCM's registration answer reaches GCMIntentService, which posts it to regdevice.
		Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Starting MainActivity with LOGIN set leads to the GCMIntentService start that carries
		// the registration.
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		// runService only creates and starts the service, so the token appears later, hence the
		// wait on GCM_TOKEN.
		runService(registration);
		waitFor(() -> !PreferencesUtil.getString("GCM_TOKEN").isEmpty());
		// The backend's store keeps devices in a private map keyed by user id, read by reflection;
		// its regId must equal the token the app saved.
		Map<Integer, Map<String, String>> devices = ReflectionHelpers.getField(BackendServer.startOnce().store(), "devices");
		assertEquals(PreferencesUtil.getString("GCM_TOKEN"), devices.get(me).get("regId"));

		// A message as GCM delivers it: a broadcast to GCMBroadcastReceiver, which starts the service.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND");
		context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(context().getPackageName()).setPackage(context().getPackageName())
				.putExtra("message", "anna starred your photo"));
		// Idling delivers the broadcast; the receiver then starts GCMIntentService, whose start is
		// picked up and run on the next line.
		idle();
		runService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// notificationBtn is static on MainActivity, so the button of the activity built above is
		// read without a view lookup.
		Button button = MainActivity.notificationBtn;
		waitFor(() -> button.getVisibility() == View.VISIBLE);
		assertEquals("anna starred your photo", button.getText().toString());
		// The button hides itself 5 s after showing the message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(View.GONE, button.getVisibility());

		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		// The status bar notification is posted from the service's worker thread, so it is waited
		// for and not read at once.
		waitFor(() -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("anna starred your photo", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's PendingIntent wraps an intent for MainActivity; delivering it through
		// newIntent selects the activity tab.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		controller.pause().newIntent(open).resume();
		assertEquals(tag(R.string.tab_activity), main.getTabHost().getCurrentTabTag());

		// Tapping the button selects the activity tab as well.
		main.getTabHost().setCurrentTab(0);
		// The button is made visible by hand, since it hid itself earlier, so a click can be
		// checked for both the tab switch and hiding again.
		button.setVisibility(View.VISIBLE);
		button.performClick();
		assertEquals(tag(R.string.tab_activity), main.getTabHost().getCurrentTabTag());
		assertEquals(View.GONE, button.getVisibility());
	}

	/** Runs a started GCMIntentService as the system would; its work runs on the service's worker thread. */
	private static void runService(Intent intent) {
		// Only create() runs before onStartCommand is called directly with flags 0 and start id 1,
		// as the system would deliver a started service.
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().get();
		service.onStartCommand(intent, 0, 1);
	}

	@Test
	public void homeAndFragmentTabbarOpenWithTheirLayouts() {
		// The raw Class array lets both activities share one loop; each must set a LinearLayout as
		// its content root.
		for (Class<? extends Activity> c : new Class[] { HomeActivity.class, FragmentTabbarActivity.class }) {
			Activity a = Robolectric.buildActivity(c).setup().get();
			assertTrue(((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0) instanceof LinearLayout);
		}
	}
}
