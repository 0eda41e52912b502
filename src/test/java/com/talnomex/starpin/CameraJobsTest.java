/*
 * Exercises the camera tab from end to end under native graphics. A CameraActivityGroup is built
 * with two cameras, a flash and mounted storage. Its stacked children (camera, filters, effects,
 * places list, share screen, video player) are reached through top and driven by clicks, touches
 * and reflection into private fields. Pictures come from jpeg, a two-colour image whose halves
 * show how it was turned, and are handed straight to the screen's picture callback. Tests that
 * need server data first register an account and seed posts through the app's own client, then
 * give a location fix so that lists load.
 */
package com.talnomex.starpin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.SeekBar;

import com.jalvito.data.Place;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WebServiceClient;
import com.jalvito.view.TimerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Camera tab jobs: photo, gallery, effects, places, share and upload, video, filters. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraJobsTest extends AppTest {

	private static CameraActivityGroup cameraGroup() {
		return cameraTab().get();
	}

	/** The camera tab on the device: a back and a front camera, a flash, mounted storage. */
	private static ActivityController<CameraActivityGroup> cameraTab() {
		// Camera ids 0 and 1 are registered on every call. The switch test relies on id 1 being
		// the front camera.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup runs create, start, resume and making visible, so the group's first child is
		// already running when this returns.
		return Robolectric.buildActivity(CameraActivityGroup.class).setup();
	}

	/** Robolectric's finish() only marks the activity; a device hands a child's finish to its group. */
	private static void handFinishToGroup(TabActivityGroup group) {
		// The current child must already be finishing. finishFromChild then lets the group pop it
		// or finish itself, as the close and reject tests expect.
		Activity child = group.getLocalActivityManager().getCurrentActivity();
		assertTrue(child.isFinishing());
		group.finishFromChild(child);
	}

	/** A JPEG as the camera hands it over: left half red, right half blue. */
	private static byte[] jpeg(int w, int h) {
		// Pixels with x below w/2 are red and the rest blue. For a width of 1600, columns 0 to 799
		// are red. The colour split makes turns and flips visible after decoding.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				b.setPixel(x, y, x < w / 2 ? Color.RED : Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static String writeFile(File f, byte[] data) throws Exception {
		// Parent directories are created first, so paths under new folders such as starpin can be
		// written. An existing file at the path is overwritten.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f.getAbsolutePath();
	}

	/** The camera hands the JPEG to the PictureCallback the screen gives takePicture. */
	private static void deliverPicture(Activity camera, byte[] data) {
		// mPicture and camera are private fields of the screen, read by reflection. idle then runs
		// whatever onPictureTaken posted.
		Camera.PictureCallback cb = ReflectionHelpers.getField(camera, "mPicture");
		cb.onPictureTaken(data, (Camera) ReflectionHelpers.getField(camera, "camera"));
		idle();
	}

	/**
	 * Registration leaves the new account's id and token in preferences, so later posts and lists
	 * act as this user.
	 */
	private static void register() throws Exception {
		String id = UUID.randomUUID().toString().substring(0, 8);
		Map<String, String> p = new HashMap<String, String>();
		p.put("email", id + "@mail.example");
		p.put("nickname", "cam" + id);
		p.put("password", "x");
		byte[] answer = WebServiceClient.doPost("http://api.service.example/api/users/register", p);
		assertTrue(new JSonParser().getLoginResponse(new ByteArrayInputStream(answer)));
	}

	/** A photo post titled "seed" at a new place (the server makes places from posts). */
	private static void postAt(String placeName, double lat, double lon) throws Exception {
		// Every seed reuses the same cache file seed.jpg. waitFor blocks until the upload
		// succeeds, so the next call cannot overwrite the file mid-upload. done is set only on
		// success.
		String file = writeFile(new File(context().getCacheDir(), "seed.jpg"), jpeg(40, 30));
		Map<String, String> p = new HashMap<String, String>();
		// Coordinates go over as plain decimal strings, for example 50.001 becomes "50.001".
		p.put("lat", "" + lat);
		p.put("lon", "" + lon);
		p.put("place_name", placeName);
		p.put("title", "seed");
		p.put("media_type", "0");
		final boolean[] done = new boolean[1];
		WebServiceClient.doPost("http://service.example/api/posts", p, file, new WebServiceClient.IWebserviceCallback() {
			public void onResponseReceived(byte[] response) {
				done[0] = true;
			}

			public void onError(Exception e) {
				throw new AssertionError(e);
			}
		});
		waitFor(() -> done[0]);
	}

	private static String names(PlacesListActivity places) {
		StringBuilder s = new StringBuilder();
		// Each name is followed by '|', so the whole list can be searched as one string.
		for (int i = 0; i < places.getAdapter().getCount(); i++)
			s.append(places.getAdapter().getItem(i).getName()).append('|');
		return s.toString();
	}

	private static String titles(PostListActivity posts) {
		StringBuilder s = new StringBuilder();
		// adapter stays null until the list first loads. The loop guard then yields an empty
		// string instead of throwing.
		for (int i = 0; posts.adapter != null && i < posts.adapter.getCount(); i++)
			s.append(posts.adapter.getItem(i).getTitle()).append('|');
		return s.toString();
	}

	@Test
	public void photoIsScaledRotatedSavedAndOpensEffects() throws Exception {
		CameraActivityGroup group = cameraGroup();
		CameraActivity camera = (CameraActivity) top(group);
		// Tapping capture must first request autofocus. The picture itself is delivered by hand on
		// the next line.
		touch(camera.findViewById(R.id.button_freeze));
		assertTrue(shadowOf(camera.mPreviewView.mCamera).hasRequestedAutoFocus());
		deliverPicture(camera, jpeg(1600, 1200));

		// The camera screen pushes ImageEffects with the thumbnail path as URL. The full-size file
		// sits in the same directory, with pic_ in place of pic_thumb_.
		String thumb = top(group).getIntent().getStringExtra("URL");
		assertTrue(top(group) instanceof ImageEffects);
		File saved = new File(thumb);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "starpin"), saved.getParentFile());
		assertTrue(new File(saved.getParent(), saved.getName().replace("pic_thumb_", "pic_")).exists());
		// 1600x1200 -> 1280x960, turned a quarter for the portrait hold, shorter side 640: the red left half on top
		Bitmap b = BitmapFactory.decodeFile(thumb);
		assertEquals(640, b.getWidth());
		assertEquals(853, b.getHeight());
		// Pixel (320, 100) lies near the top and (320, 750) near the bottom. Red must be above and
		// blue below, which fixes the direction of the quarter turn.
		assertTrue(Color.red(b.getPixel(320, 100)) > 200 && Color.blue(b.getPixel(320, 750)) > 200);
	}

	@Test
	public void photoTurnsByTheOrientationItWasTakenIn() throws Exception {
		CameraActivityGroup group = cameraGroup();
		CameraActivity camera = (CameraActivity) top(group);
		camera.orientation = 90; // upside-down landscape: half a turn
		deliverPicture(camera, jpeg(1600, 1200));
		// 853 is 640 × 4/3 rounded down. In these landscape holds the width stays the long side.
		Bitmap b = BitmapFactory.decodeFile(top(group).getIntent().getStringExtra("URL"));
		assertEquals(853, b.getWidth());
		// At 90 the halves swap, with blue at x 100 and red at x 750. At 270 below they stay as
		// taken.
		assertTrue(Color.blue(b.getPixel(100, 320)) > 200 && Color.red(b.getPixel(750, 320)) > 200);

		camera.orientation = 270; // landscape: as taken
		deliverPicture(camera, jpeg(1600, 1200));
		b = BitmapFactory.decodeFile(top(group).getIntent().getStringExtra("URL"));
		assertEquals(853, b.getWidth());
		assertTrue(Color.red(b.getPixel(100, 320)) > 200 && Color.blue(b.getPixel(750, 320)) > 200);
	}

	@Test
	public void flashCameraSwitchAndClose() {
		CameraActivityGroup group = cameraGroup();
		CameraActivity camera = (CameraActivity) top(group);
		// Two clicks cycle the flash from torch to auto, read back from the camera's parameters
		// each time.
		camera.findViewById(R.id.button_flash).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.mPreviewView.mCamera.getParameters().getFlashMode());
		camera.findViewById(R.id.button_flash).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera.mPreviewView.mCamera.getParameters().getFlashMode());

		// Rotate reopens the camera with id 1, the front one registered in cameraTab, and the
		// preview must run again on it.
		camera.findViewById(R.id.button_rotate).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera.mPreviewView.mCamera).isPreviewing());

		// Close finishes the camera screen. Handing that finish to the group ends the whole tab.
		camera.findViewById(R.id.button_close_top).performClick();
		handFinishToGroup(group);
		assertTrue(group.isFinishing());
	}

	@Test
	public void galleryPickOpensEffects() throws Exception {
		CameraActivityGroup group = cameraGroup();
		top(group).findViewById(R.id.button_gallery).performClick();
		// The pick is started through the group, so the request is read from the group's started
		// activities, not the child's.
		IntentForResult pick = shadowOf(group).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// the picker crops the chosen picture into the file it was given
		Uri out = pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeFile(new File(out.getPath()), jpeg(300, 300));
		// The result intent is empty. The screen must read the picture from the EXTRA_OUTPUT file,
		// whose path becomes ImageEffects' URL.
		shadowOf(group).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());

		assertTrue(top(group) instanceof ImageEffects);
		assertEquals(out.getPath(), top(group).getIntent().getStringExtra("URL"));
	}

	@Test
	public void effectsAreChosenByButtonsSwipesAndMenu() throws Exception {
		CameraActivityGroup group = cameraGroup();
		String url = writeFile(new File(Environment.getExternalStorageDirectory(), "starpin/pic_thumb_1.jpg"),
				jpeg(64, 48));
		// push starts the screen as a child of the group under the id Share. top then returns it
		// with its parent set.
		group.push("Share", new Intent(context(), ImageEffects.class).putExtra("URL", url));
		ImageEffects effects = (ImageEffects) top(group);
		View picture = effects.findViewById(R.id.effectsviewTest);
		// The selected effect's button is marked by having a background; unselected buttons have
		// none.
		assertNotNull(effects.findViewById(R.id.normal).getBackground());
		swipe(picture, 300); // nothing before the first effect
		assertEquals(R.id.normal, effects.mCurrentEffect);

		effects.findViewById(R.id.sepia).performClick();
		assertEquals(R.id.sepia, effects.mCurrentEffect);
		assertNull(effects.findViewById(R.id.normal).getBackground());
		assertNotNull(effects.findViewById(R.id.sepia).getBackground());

		swipe(picture, -300); // left: the next effect
		assertEquals(R.id.grayscale, effects.mCurrentEffect);
		// A positive dx is a right swipe to the previous effect. Two swipes from grayscale pass
		// sepia and land on brightness, so the order runs brightness, sepia, grayscale.
		swipe(picture, 300);
		swipe(picture, 300);
		assertEquals(R.id.brightness, effects.mCurrentEffect);

		// clickMenuItem returns whether the menu item was handled. The effect is then switched
		// just as a button click switches it.
		assertTrue(shadowOf(effects).clickMenuItem(R.id.vintage));
		assertEquals(R.id.vintage, effects.mCurrentEffect);

		// Reject finishes the effects screen. Once the group takes that finish, the camera screen
		// is on top again.
		effects.findViewById(R.id.button_reject).performClick();
		handFinishToGroup(group);
		assertTrue(top(group) instanceof CameraActivity);
	}

	private static void swipe(View v, float dx) {
		// The raw events go straight to the view, so no hit-testing applies. Both share down time
		// 0 and are stamped 50 ms apart, moving dx sideways and 10 px down from (400, 100).
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 400 + dx, 110, 0));
	}

	@Test
	public void placesNearTheFixAreListedFilteredAndChosen() throws Exception {
		register();
		String tag = UUID.randomUUID().toString().substring(0, 6);
		// Cafe and Bar lie a few hundred metres from the fix at (50.0, 19.0). Far is 1.5 degrees
		// north, about 167 km away, and must not be listed.
		postAt("Cafe " + tag, 50.001, 19.001);
		postAt("Bar " + tag, 50.002, 19.002);
		postAt("Far " + tag, 51.5, 19.0);

		giveFix(50.0, 19.0);
		CameraActivityGroup group = cameraGroup();
		group.push("Share", new Intent(context(), PlacesListActivity.class).putExtra("URL", "/x/pic.jpg"));
		final PlacesListActivity places = (PlacesListActivity) top(group);
		ListView list = (ListView) places.findViewById(R.id.listview);
		((EditText) places.findViewById(R.id.places_edittext)).setText("cafe " + tag); // before the first fix
		// While the list is empty or not yet loaded, clicking rows must open nothing, so the
		// places screen stays on top.
		for (int i = 0; i < places.getAdapter().getCount(); i++)
			list.performItemClick(null, i, i);
		assertTrue(top(group) == places);
		// The first fix came before the screen existed. This second fix is the one the open screen
		// receives and searches from.
		giveFix(50.0, 19.0);
		waitFor(() -> places.getAdapter().getCount() > 0);
		assertTrue(names(places).contains("Cafe " + tag) && names(places).contains("Bar " + tag));
		assertTrue(!names(places).contains("Far " + tag));

		((EditText) places.findViewById(R.id.places_edittext)).setText("cafe " + tag);
		// The filter leaves the matching place first and appends a new-place entry, so the count
		// is 2 and item 1 reports isNew.
		assertEquals(2, places.getAdapter().getCount());
		Place cafe = places.getAdapter().getItem(0);
		assertEquals("Cafe " + tag, cafe.getName());
		assertTrue(places.getAdapter().getItem(1).isNew());

		// Picking a known place sends its id together with the picture's URL. The new-place row
		// instead sends the typed name and the fix as LAT and LON in millionths of a degree, with
		// 50.0 giving 50000000, and no PLACE_ID.
		list.performItemClick(null, 0, 0);
		Intent share = top(group).getIntent();
		assertEquals(SharePostActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(cafe.getId(), share.getStringExtra("PLACE_ID"));
		assertEquals("/x/pic.jpg", share.getStringExtra("URL"));

		list.performItemClick(null, 1, 1);
		share = top(group).getIntent();
		assertEquals("cafe " + tag, share.getStringExtra("PLACE_NAME"));
		assertEquals(50000000, share.getIntExtra("LAT", 0));
		assertEquals(19000000, share.getIntExtra("LON", 0));
		assertNull(share.getStringExtra("PLACE_ID"));
	}

	@Test
	public void sharePostConnectsNetworksAndSendUploadsToTheTimeline() throws Exception {
		register();
		String caption = "shared " + UUID.randomUUID().toString().substring(0, 6);
		postAt("Pier", 50.2, 19.2);
		giveFix(50.2, 19.2);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the feed tab's group, as its tab starts it
		String feed = main.getString(R.string.tab_feed);
		// Starting the group under the tab's own id matches what the tab host does, so top can
		// reach the feed's PostListActivity.
		main.getLocalActivityManager().startActivity(feed, new Intent(main, TimelineActivityGroup.class));
		final PostListActivity posts = (PostListActivity) top((TabActivityGroup) main.getLocalActivityManager()
				.getActivity(feed));
		// A second fix, given after the list exists, makes it load. The seeded post titled seed
		// must then appear.
		giveFix(50.2, 19.2);
		waitFor(() -> titles(posts).contains("seed"));

		// The camera tab. Robolectric's TabHost calls the listener again for the tab already shown (a device's
		// does not), which would loop through onTabChanged: take the listener off while the tab is handled.
		main.getTabHost().setOnTabChangedListener(null);
		// Changing to the camera tab makes MainActivity start the camera group for a result with
		// request code 901. The group is then built by hand from that intent, so its extras reach
		// it.
		main.onTabChanged(main.getString(R.string.tab_camera));
		IntentForResult cameraTab = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(901, cameraTab.requestCode);
		CameraActivityGroup group = Robolectric.buildActivity(CameraActivityGroup.class, cameraTab.intent).setup().get();
		String pic = writeFile(new File(Environment.getExternalStorageDirectory(), "starpin/pic_thumb_2.jpg"),
				jpeg(64, 48));
		group.push("Share", new Intent(context(), SharePostActivity.class).putExtra("URL", pic)
				.putExtra("LAT", 50200000).putExtra("LON", 19200000).putExtra("PLACE_NAME", "Pier"));
		SharePostActivity share = (SharePostActivity) top(group);
		// The share screen shows the picture named by URL as the drawable of its image button.
		assertNotNull(((ImageButton) share.findViewById(R.id.share_post_image)).getDrawable());

		// Facebook with a stored token: on and off
		PreferencesUtil.putString("FACEBOOK_TOKEN", "fb-token");
		// With a stored token, each click toggles the share preference between 1 (on) and -1 (off)
		// without opening a login.
		share.findViewById(R.id.share_facebook_btn).performClick();
		assertEquals(1, PreferencesUtil.getInt("FACEBOOK_SHARE"));
		share.findViewById(R.id.share_facebook_btn).performClick();
		assertEquals(-1, PreferencesUtil.getInt("FACEBOOK_SHARE"));

		// Twitter without a token: PrepareRequestTokenActivity, then users/connect/twitter
		share.findViewById(R.id.share_twitter_btn).performClick();
		IntentForResult twitter = shadowOf(group).getNextStartedActivityForResult();
		// The request code must be 44. Building the token activity lets it run and finish on its
		// own, and its result code is what the group then receives.
		assertEquals(44, twitter.requestCode);
		final Activity prepare = Robolectric.buildActivity(PrepareRequestTokenActivity.class, twitter.intent).setup()
				.get();
		waitFor(() -> prepare.isFinishing());
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null); // the connect fails first: the wait ends with the error
		shadowOf(group).receiveResult(twitter.intent, shadowOf(prepare).getResultCode(), null);
		// The same result is delivered twice. Offline, the connect fails with the connection-error
		// toast once the progress dialog closes. Online again, it sets TWITTER_SHARE to 1 and
		// stores a token.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(share.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(online);
		shadowOf(group).receiveResult(twitter.intent, shadowOf(prepare).getResultCode(), null);
		waitFor(() -> PreferencesUtil.getInt("TWITTER_SHARE") == 1);
		assertTrue(!PreferencesUtil.getString("TWITTER_TOKEN").isEmpty());

		// Foursquare without a token: its login page, which the provider sends back to the redirect URI
		share.findViewById(R.id.share_foursquare_btn).performClick();
		IntentForResult foursquare = shadowOf(group).getNextStartedActivityForResult();
		assertEquals(66, foursquare.requestCode);
		Activity login = Robolectric.buildActivity(FoursquareLoginActivity.class, foursquare.intent).setup().get();
		WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		// Redirects are not followed, so the login page's Location header can be handed to the
		// WebView client as if the page had navigated there.
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		c.setInstanceFollowRedirects(false);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
		// As with the previous button, the result goes in once offline, leaving no token, then
		// once online, which turns the share on.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(group).receiveResult(foursquare.intent, shadowOf(login).getResultCode(),
				shadowOf(login).getResultIntent());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", PreferencesUtil.getString("FOURSQUARE_TOKEN")); // not connected
		shadowOf(cm).setActiveNetworkInfo(online);
		shadowOf(group).receiveResult(foursquare.intent, shadowOf(login).getResultCode(),
				shadowOf(login).getResultIntent());
		waitFor(() -> PreferencesUtil.getInt("FOURSQUARE_SHARE") == 1);

		((EditText) share.findViewById(R.id.share_post_caption)).setText(caption);
		// The header's refresh button sends the post. The group finishes with RESULT_OK and a
		// params map in its result intent.
		share.findViewById(R.id.header_btn_refresh).performClick();
		assertTrue(group.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(group).getResultCode());
		Intent result = shadowOf(group).getResultIntent();
		// Networks switched on appear as "1", while facebook is absent because it was switched
		// off. lat reads 50.2, matching the LAT extra of 50200000.
		Map<String, String> params = (Map<String, String>) result.getSerializableExtra("params");
		assertEquals("Pier", params.get("place_name"));
		assertEquals("50.2", params.get("lat"));
		assertEquals("0", params.get("media_type"));
		assertEquals("1", params.get("twitter"));
		assertEquals("1", params.get("foursquare"));
		assertNull(params.get("facebook"));

		// Handing the group's result to MainActivity, with the tab's intent, starts the upload
		// through the feed.
		shadowOf(main).receiveResult(cameraTab.intent, Activity.RESULT_OK, result);
		// the list refreshes after the upload on the next fix
		waitFor(() -> giveFix(50.2, 19.2) != null && titles(posts).contains(caption));
	}

	@Test
	public void videoIsRecordedWithCountdownPreviewedAndUploadedAsVideo() throws Exception {
		register();
		postAt("Dock", 50.3, 19.3);
		giveFix(50.3, 19.3);
		// the device: storage at /sdcard (RecordPreview writes there) and a 480p recording profile
		new File("/sdcard/starpin").mkdirs();
		// The profile is registered for camera 0 at QUALITY_480P with 640x480 video. Without it
		// recording does not start, as videoModeFlashAndRecordingsThatFail shows.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(15,
				CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
				1000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
		CameraActivityGroup group = cameraGroup();
		final CameraActivity camera = (CameraActivity) top(group);
		// Tapping the video area moves the mode SeekBar. The test waits until it reaches 100 and
		// progressBarFrozen is false before touching the record button.
		touch(camera.findViewById(R.id.camera_video_clickarea));
		final SeekBar mode = (SeekBar) camera.findViewById(R.id.button_record);
		waitFor(() -> mode.getProgress() == 100 && !camera.progressBarFrozen);

		touch(camera.findViewById(R.id.button_record_freeze));
		final TimerView timer = (TimerView) camera.findViewById(R.id.record_timer);
		// Once recording starts, the timer must be visible and show 00:15.
		waitFor(() -> "00:15".equals(timer.getText().toString()) && timer.getVisibility() == View.VISIBLE);
		// the recorder writes the file; its middle frame makes the thumbnail
		String video = writeFile(new File(camera.mRecordView.getLastUri()), new byte[] { 0, 0, 0, 8, 'f', 't', 'y', 'p' });
		// The metadata gives 640x480 and 4000 ms. The frame at 2000000 microseconds is at half of
		// that duration.
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
		byte[] frame = jpeg(640, 480);
		ShadowMediaMetadataRetriever.addFrame(video, 2000000, BitmapFactory.decodeByteArray(frame, 0, frame.length));
		// The second tap stops recording. The timer hides, the player opens on the recorded file,
		// and the thumbnail is written to /sdcard/starpin_thumb.jpg.
		camera.findViewById(R.id.button_record_freeze).performClick();
		assertEquals(View.GONE, timer.getVisibility());

		Activity player = top(group);
		assertEquals(video, player.getIntent().getStringExtra(VideoPlayerActivity.INTENT_URI));
		assertTrue(new File("/sdcard/starpin_thumb.jpg").exists());
		assertNotNull(((ImageView) player.findViewById(R.id.video_thumb)).getDrawable());
		// Next in the player opens the places list with VIDEO_URL instead of URL.
		player.findViewById(R.id.button_next).performClick();

		final PlacesListActivity places = (PlacesListActivity) top(group);
		assertEquals(video, places.getIntent().getStringExtra("VIDEO_URL"));
		giveFix(50.3, 19.3);
		waitFor(() -> names(places).contains("Dock"));
		((ListView) places.findViewById(R.id.listview)).performItemClick(null, 0, 0);
		Activity share = top(group);
		((EditText) share.findViewById(R.id.share_post_caption)).setText("my clip");
		share.findViewById(R.id.header_btn_refresh).performClick();
		Intent result = shadowOf(group).getResultIntent();
		assertEquals(video, result.getStringExtra("video_url"));

		// MainActivity hands the result to the feed tab's group, which uploads it
		TimelineActivityGroup timeline = Robolectric.buildActivity(TimelineActivityGroup.class).setup().get();
		top(timeline);
		timeline.showTimelineAndDeliverIntent(result);
		// The poll reads the user's own posts from the server until one has media_type 1 and the
		// caption, so the upload is checked where it landed.
		final String mine = "http://photopins.example/api/posts?user_id=" + PreferencesUtil.getString("USER_ID");
		waitFor(() -> {
			try {
				return new String(WebServiceClient.doGet(mine)).contains("\"media_type\":1,\"title\":\"my clip\"");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		new File(video).delete();
		new File("/sdcard/starpin_thumb.jpg").delete();
	}

	@Test
	public void filtersChangeTheTakenPictureAndNextSavesIt() throws Exception {
		CameraActivityGroup group = cameraGroup();
		group.push("Filters", new Intent(context(), CameraActivityWithFilters.class));
		CameraActivityWithFilters camera = (CameraActivityWithFilters) top(group);
		// For a 1600x1200 shot the filters screen shows a 480x640 preview, in portrait with the
		// short side 480.
		deliverPicture(camera, jpeg(1600, 1200));
		ImageView preview = (ImageView) camera.findViewById(R.id.image_preview);
		Bitmap taken = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		assertEquals(480, taken.getWidth());
		assertEquals(640, taken.getHeight());

		int[] filters = { R.id.lomo_filter, R.id.vintage_filter, R.id.worn_filter, R.id.tint_filter,
				R.id.boost_red_filter, R.id.boost_blue_filter, R.id.sunnyside_filter, R.id.stark_filter };
		// Each filter must change the preview away from the taken bitmap. The assertion message
		// names the failing filter's resource entry.
		for (int id : filters) {
			camera.findViewById(id).performClick();
			Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
			assertTrue(camera.getResources().getResourceEntryName(id), !shown.sameAs(taken));
		}
		camera.findViewById(R.id.button_normal).performClick();
		// Normal restores the very same bitmap object, which is checked by identity rather than by
		// pixels.
		assertTrue(((BitmapDrawable) preview.getDrawable()).getBitmap() == taken);

		// stark (black and white), picked from the shown row, saved from the full-size picture
		touch(camera.findViewById(R.id.stark_filter));
		camera.findViewById(R.id.button_next).performClick();
		Activity places = top(group);
		assertTrue(places instanceof PlacesListActivity);
		Bitmap saved = BitmapFactory.decodeFile(places.getIntent().getStringExtra("URL"));
		// The saved file is 960 wide, larger than the 480 preview, so it was made from the
		// full-size picture. At (480, 100) red and blue differ by less than 30, so the colours
		// were turned to grey.
		assertEquals(960, saved.getWidth());
		int c = saved.getPixel(480, 100);
		assertTrue(Math.abs(Color.red(c) - Color.blue(c)) < 30);
	}

	@Test
	public void pictureSizeIsTheOneShapedLikeThePortraitPreview() {
		CameraActivity camera = (CameraActivity) top(cameraGroup());
		Camera.Parameters p = camera.camera.getParameters();
		p.set("picture-size-values", "720x720,1280x720,960x720"); // sizes come in landscape
		camera.camera.setParameters(p);
		// Calling surfaceCreated by hand makes the preview choose a picture size. Of the three
		// offered, 960x720 has the 4:3 shape expected, not the square or the 16:9 one.
		camera.mPreviewView.surfaceCreated(camera.mPreviewView.getHolder()); // the surface appears
		Camera.Size size = camera.camera.getParameters().getPictureSize();
		assertEquals("960x720", size.width + "x" + size.height);
	}

	/** An image view that runs out of memory the next `times` times the photo's scale type is set. */
	private static ImageView shortOfMemory(Activity a, int times) {
		// The counter is set after construction, because ImageView's constructor may call
		// setScaleType itself. Starting at 0 lets those calls through.
		final int[] left = { 0 };
		ImageView v = new ImageView(a) {
			@Override
			public void setScaleType(ScaleType type) {
				// The decrement happens after the test. With times 1, the first call throws and
				// every later call succeeds; with Integer.MAX_VALUE, every call throws.
				if (left[0]-- > 0)
					throw new OutOfMemoryError();
				super.setScaleType(type);
			}
		};
		left[0] = times;
		return v;
	}

	@Test
	public void photoShortOfMemoryIsDecodedOnceMoreThenGivenUp() throws Exception {
		CameraActivityGroup group = cameraGroup();
		CameraActivity camera = (CameraActivity) top(group);
		String notSaved = camera.getString(R.string.error_save_photo);
		// If every attempt fails, the save-error toast shows and the camera stays on top. If only
		// the first attempt fails, the retry decodes again and ImageEffects opens.
		camera.mImage = shortOfMemory(camera, Integer.MAX_VALUE);
		deliverPicture(camera, jpeg(1600, 1200));
		assertEquals(notSaved, ShadowToast.getTextOfLatestToast());
		assertTrue(top(group) == camera);
		camera.mImage = shortOfMemory(camera, 1);
		deliverPicture(camera, jpeg(1600, 1200));
		assertTrue(top(group) instanceof ImageEffects);

		// The filters screen follows the same rule. One failure still yields a photo 640 high,
		// while constant failure toasts and leaves currentBigPhoto null. ShadowToast.reset clears
		// the earlier toast so the last assertion sees a new one.
		CameraActivityWithFilters filters = Robolectric.buildActivity(CameraActivityWithFilters.class).setup().get();
		filters.mImage = shortOfMemory(filters, 1);
		deliverPicture(filters, jpeg(1600, 1200));
		assertEquals(640, filters.currentPhoto.getHeight());
		ShadowToast.reset();
		filters.mImage = shortOfMemory(filters, Integer.MAX_VALUE);
		deliverPicture(filters, jpeg(1600, 1200));
		assertEquals(notSaved, ShadowToast.getTextOfLatestToast());
		assertNull(filters.currentBigPhoto);
	}

	/** A camera another app holds: opening it fails, as Camera.open does then. */
	@Implements(Camera.class)
	public static class HeldCamera extends ShadowCamera {
		@Implementation
		protected static Camera open(int id) {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = HeldCamera.class)
	public void cameraHeldByAnotherAppIsReportedAndItsScreensStillTapAndPause() {
		ActivityController<CameraActivityGroup> tab = cameraTab();
		// Building the tab reports the unavailable camera with exactly this toast text.
		assertEquals("Camera is not available.", ShadowToast.getTextOfLatestToast());
		// capture does nothing, and pausing has no camera to let go
		touch(top(tab.get()).findViewById(R.id.button_freeze));
		// the filters screen on top pauses the camera screen, then the tab pauses
		tab.get().push("Filters", new Intent(context(), CameraActivityWithFilters.class));
		top(tab.get()).findViewById(R.id.button_freeze).performClick();
		// The test passes if pausing the tab throws nothing while no camera is open.
		tab.pause();
	}

	@Test
	public void orientationSensorIsLetGoWhenTheCameraScreensClose() {
		SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer must exist for the screens to register listeners. The camera screen and
		// the pushed filters screen hold one each, 2 in all, and destroying the tab must remove
		// both.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<CameraActivityGroup> tab = cameraTab();
		tab.get().push("Filters", new Intent(context(), CameraActivityWithFilters.class));
		assertEquals(2, shadowOf(sensors).getListeners().size());
		tab.pause().stop().destroy();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	/** A recording stopped before any data came: stop fails, as MediaRecorder's does then. */
	@Implements(MediaRecorder.class)
	public static class EmptyRecording extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			throw new RuntimeException("stop failed");
		}
	}

	/**
	 * Puts the top camera screen into video mode. It taps the video area and waits for the mode
	 * bar to reach 100 and stop being frozen before any recording control is touched.
	 */
	private static CameraActivity videoMode(CameraActivityGroup group) {
		final CameraActivity camera = (CameraActivity) top(group);
		touch(camera.findViewById(R.id.camera_video_clickarea));
		final SeekBar mode = (SeekBar) camera.findViewById(R.id.button_record);
		waitFor(() -> mode.getProgress() == 100 && !camera.progressBarFrozen);
		return camera;
	}

	@Test
	@Config(shadows = EmptyRecording.class)
	public void videoModeFlashAndRecordingsThatFail() {
		CameraActivity camera = videoMode(cameraGroup());
		touch(camera.findViewById(R.id.button_flash));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.mRecordView.getCamera().getParameters().getFlashMode());
		// no 480p recording profile on this device: recording cannot start
		touch(camera.findViewById(R.id.button_record_freeze));
		assertTrue(shadowOf(camera.camera).isPreviewing());

		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(15,
				CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
				1000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
		// A fresh group, built after the profile is added, lets recording start. The recorder is
		// read from mRecordView's private field so its state can be checked after the stop.
		CameraActivityGroup group = cameraGroup();
		camera = videoMode(group);
		touch(camera.findViewById(R.id.button_record_freeze));
		MediaRecorder recorder = ReflectionHelpers.getField(camera.mRecordView, "mediaRecorder");
		// stopped at once: nothing recorded, the recorder and camera are let go and no player opens
		camera.findViewById(R.id.button_record_freeze).performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) shadowOf(recorder)).getState());
		assertTrue(shadowOf(camera.camera).isReleased());
		assertTrue(top(group) == camera);
	}

	@Test
	public void nextWithoutATabGroupGoesBackToTheCameraAndTheNextPhotoHasNoFilter() throws Exception {
		cameraGroup();
		// The filters screen is built outside any tab group. cameraGroup still runs first for its
		// cameras, flash and storage setup.
		CameraActivityWithFilters camera = Robolectric.buildActivity(CameraActivityWithFilters.class).setup().get();
		deliverPicture(camera, jpeg(1600, 1200));
		camera.findViewById(R.id.button_next).performClick();
		// Drawing the whole window after Next must not throw once the screen has gone back to the
		// camera.
		View screen = camera.getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));

		deliverPicture(camera, jpeg(1600, 1200));
		camera.findViewById(R.id.stark_filter).performClick();
		camera.findViewById(R.id.button_next).performClick();
		deliverPicture(camera, jpeg(1600, 1200));
		camera.findViewById(R.id.button_next).performClick();
		// The third photo is saved without the stark filter chosen for the second one. At (480,
		// 100), in the red half, red is above 200 and blue below 60.
		int c = BitmapFactory.decodeFile(camera.photoUrl).getPixel(480, 100);
		assertTrue(Color.red(c) > 200 && Color.blue(c) < 60);
	}

	@Test
	public void galleryItemWithoutALocalFileIsReportedOnTheFiltersScreen() {
		cameraGroup();
		CameraActivityWithFilters camera = Robolectric.buildActivity(CameraActivityWithFilters.class).setup().get();
		camera.findViewById(R.id.button_gallery).performClick();
		IntentForResult pick = shadowOf(camera).getNextStartedActivityForResult();
		// a picture an online album app hands over: it has no file path
		Uri item = Uri.parse("content://photos.example/picture/7");
		// The cursor answers every column with null, so resolving the content URI gives no file
		// path and the error_open_photo toast follows.
		shadowOf(camera.getContentResolver()).setCursor(item, new BaseCursor() {
			public boolean moveToFirst() {
				return true;
			}

			public int getColumnIndex(String column) {
				return 0;
			}

			public String getString(int column) {
				return null;
			}

			public void close() {
			}
		});
		shadowOf(camera).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(item));
		assertEquals(camera.getString(R.string.error_open_photo), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void effectsNeverOverwriteTheirSourceAndOpenSharingOnlyOnceWritten() throws Exception {
		// storage taken away before a photo: it is not handed on
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/nonexistent/storage"));
		CameraActivityGroup group = cameraGroup();
		// deliverPicture acts on the top activity, here the camera screen. With storage missing,
		// the camera screen stays on top.
		deliverPicture(top(group), jpeg(1600, 1200));
		assertTrue(top(group) instanceof CameraActivity);

		// a picture named as cameras name them
		File dir = new File(context().getCacheDir(), "DCIM");
		byte[] photo = jpeg(64, 48);
		String url = writeFile(new File(dir, "IMG_0001.JPG"), photo);
		group.push("Share", new Intent(context(), ImageEffects.class).putExtra("URL", url));
		ImageEffects effects = (ImageEffects) top(group);
		// what the GL thread reads back from the effect view
		ReflectionHelpers.setField(ReflectionHelpers.getField(effects, "mTexRenderer"), "lastFrame",
				Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		// the card is taken out while the effects screen is open
		new File(url).delete();
		dir.delete();
		// With the source file gone the save fails. The error_save_photo toast shows and the
		// effects screen stays on top.
		effects.findViewById(R.id.button_next).performClick();
		assertEquals(effects.getString(R.string.error_save_photo), ShadowToast.getTextOfLatestToast());
		assertTrue(top(group) == effects);

		writeFile(new File(url), photo);
		effects.findViewById(R.id.button_next).performClick();
		// Once the source is back, the result is written beside it as the base name plus _filter
		// with a .jpg suffix. The source bytes stay unchanged.
		assertEquals(new File(dir, "IMG_0001_filter.jpg").getPath(), top(group).getIntent().getStringExtra("URL"));
		assertArrayEquals(photo, Files.readAllBytes(Paths.get(url)));
	}
}
