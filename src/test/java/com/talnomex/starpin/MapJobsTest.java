/*
 * Drives the map tab end to end against the live post service. Each test registers a fresh user,
 * posts photos at random coordinates through the web client, fixes the device location, then
 * builds MapActivityGroup and waits for the map's first load. Assertions read the shared cluster
 * list in PostManager and the pin views that ClusterMapView adds as children, so they only hold
 * after a load has finished. The static helpers (register, post, place, send, jpeg, touch, tapPin)
 * are also used by other tests in the package, and register is always called before any post here.
 */
package com.talnomex.starpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.App;
import com.jalvito.data.Post;
import com.jalvito.data.PostManager;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WebServiceClient;
import com.jalvito.view.ClusterMapView;
import com.google.android.maps.GeoPoint;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The map tab: posts around the user as clustered pins, search here, paging, and where a pin leads. */
public class MapJobsTest extends AppTest {

	/**
	 * Random coordinates put each run's posts in their own area, so posts from other runs are
	 * unlikely to fall inside the searched radius.
	 */
	private static final Random RANDOM = new Random();

	@Before
	public void freshMap() {
		// oldZoomLevel is static and outlives a test in the same JVM; the first test leaves it at
		// 15 after setting 13. Resetting it keeps one test's zoom from changing how the next one
		// clusters.
		ClusterMapView.oldZoomLevel = 15; // the value a new process starts with
	}

	@Test
	public void mapShowsNearbyPostsAsPinsClusteredByZoomAndSearchesHere() throws Exception {
		// Latitude falls in [-3, 3) and longitude in [-160, -140), both rounded to six decimals so
		// the text in the request URL matches them exactly.
		double lat = randomLat(), lon = randomLon();
		register();
		// The second post reuses Cafe A's place_id, so both posts share one place and end up in
		// one cluster of 2.
		String placeA = place(post(lat, lon, "Cafe A"));
		post(placeA);
		// 500 m east of Cafe A: far enough to get its own pin at zoom 15, yet inside the 1500 m
		// radius.
		post(lat, lon + east(lat, 500), "Park B");
		// 5 km north is outside distance=1500, so Hill C only loads after searching there.
		post(lat + north(5000), lon, "Hill C");
		App.setLocation(giveFix(lat, lon));

		MapActivityGroup group = Robolectric.buildActivity(MapActivityGroup.class).setup().get();
		MapActivity map = (MapActivity) top(group);
		ClusterMapView mapView = (ClusterMapView) map.findViewById(R.id.mapview);
		waitFor(() -> mapView.getChildCount() == 3);
		// The first load is centred on the user's fix, with a 1500 m radius and a page limit of
		// 40.
		assertTrue(map.url, map.url.startsWith("https://service.example/api/posts?lat=" + lat + "&lon=" + lon
				+ "&distance=1500&limit=40&sort=map"));
		// Cafe A's two posts are one pin labelled 2; Park B is a pin of its own, with its thumbnail
		assertEquals("{Cafe A=2, Park B=1}", clusters().toString());
		// pinLabels sorts its result, so the assertion does not depend on the order of the child
		// views.
		assertEquals("[-, 2, 2]", pinLabels(mapView).toString());
		for (int i = 0; i < 3; i++)
			assertNotNull(((BitmapDrawable) ((ImageView) mapView.getChildAt(i).findViewById(R.id.pin_image_btn)).getDrawable()).getBitmap());

		// drag the map to Hill C: "search here" shows and loads around the new centre
		View search = map.findViewById(R.id.map_search_background);
		assertEquals(View.INVISIBLE, search.getVisibility());
		// GeoPoint takes microdegrees, so degrees are scaled by 1E6 and truncated to int.
		Point c = mapView.getProjection().toPixels(new GeoPoint((int) ((lat + north(5000)) * 1E6), (int) (lon * 1E6)), null);
		int cx = mapView.getWidth() / 2, cy = mapView.getHeight() / 2;
		// Moving the finger by the centre-to-Hill C offset, reversed, pans Hill C to the centre.
		// Example: Hill C at cy - 200 means the finger moves to cy + 200.
		touch(mapView, MotionEvent.ACTION_DOWN, cx, cy);
		touch(mapView, MotionEvent.ACTION_MOVE, cx - (c.x - cx), cy - (c.y - cy));
		touch(mapView, MotionEvent.ACTION_UP, cx - (c.x - cx), cy - (c.y - cy));
		assertEquals(View.VISIBLE, search.getVisibility());
		map.findViewById(R.id.map_search_image).performClick();
		waitFor(() -> clusters().toString().equals("{Hill C=1}"));
		// The 0.0005 degree tolerance (about 55 m) allows for rounding in the pixel drag.
		assertEquals(lat + north(5000), query(map.url, "lat"), 0.0005);

		// the radius button goes back to the user's place and loads there again
		map.findViewById(R.id.header_btn_radius).performClick();
		waitFor(() -> clusters().toString().equals("{Cafe A=2, Park B=1}"));
		assertTrue(map.url, map.url.startsWith("https://service.example/api/posts?lat=" + lat + "&lon=" + lon));

		// zooming out draws A and B within a few pixels: one pin; zooming in splits it again
		mapView.getController().setZoom(13);
		// The zoom change takes effect on a draw, and the host draws no frames itself.
		frame(group);
		waitFor(() -> PostManager.getClusterList().size() == 1);
		assertEquals(3, PostManager.getClusterList().get(0).size());
		mapView.getController().setZoom(15);
		frame(group);
		waitFor(() -> PostManager.getClusterList().size() == 2);
	}

	@Test
	public void olderAndNewerPageThroughMorePostsThanOnePage() throws Exception {
		double lat = randomLat(), lon = randomLon();
		register();
		String place = place(post(lat, lon, "Square"));
		// With the first post this makes 41 posts, one more than the page limit of 40: page one
		// holds 40 and page two holds 1.
		for (int i = 0; i < 40; i++)
			post(place);
		App.setLocation(giveFix(lat, lon));

		MapActivityGroup group = Robolectric.buildActivity(MapActivityGroup.class).setup().get();
		MapActivity map = (MapActivity) top(group);
		View refresh = map.findViewById(R.id.header_btn_refresh);
		TextView label = (TextView) map.findViewById(R.id.map_page_textView);
		View newer = map.findViewById(R.id.map_new_image), older = map.findViewById(R.id.map_old_image);
		// The refresh button becomes visible again once a page has loaded, so it is used as the
		// "load done" signal.
		waitFor(() -> refresh.getVisibility() == View.VISIBLE);
		assertEquals("{Square=40}", clusters().toString());
		assertEquals(View.VISIBLE, map.findViewById(R.id.map_page_background).getVisibility());
		assertEquals("1/2", label.getText().toString());
		// On the first page only "older" is enabled; on the last page only "newer" is.
		assertTrue(older.isEnabled() && !newer.isEnabled());

		older.performClick();
		waitFor(() -> refresh.getVisibility() == View.VISIBLE);
		assertEquals("{Square=1}", clusters().toString());
		assertEquals("2/2", label.getText().toString());
		assertTrue(!older.isEnabled() && newer.isEnabled());

		newer.performClick();
		waitFor(() -> refresh.getVisibility() == View.VISIBLE);
		assertEquals("{Square=40}", clusters().toString());
		assertEquals("1/2", label.getText().toString());
	}

	@Test
	public void tappingAPinOpensItsPostAndAClusterPinOpensTheClusterGrid() throws Exception {
		double lat = randomLat(), lon = randomLon();
		register();
		String cafe = place(post(lat, lon, "Cafe A"));
		post(cafe);
		post(lat, lon + east(lat, 500), "Park B");
		App.setLocation(giveFix(lat, lon));
		MapActivityGroup group = Robolectric.buildActivity(MapActivityGroup.class).setup().get();
		MapActivity map = (MapActivity) top(group);
		ClusterMapView mapView = (ClusterMapView) map.findViewById(R.id.mapview);
		waitFor(() -> mapView.getChildCount() == 3);

		tapPin(mapView, "Park B");
		Activity list = top(group);
		assertTrue(list instanceof PostListActivity);
		// Park B is a single post, so the list opens at index 0 with the place's name.
		assertEquals(0, list.getIntent().getIntExtra("SELECTED_ID", -1));
		assertEquals("Park B", list.getIntent().getStringExtra("NAME"));
		assertEquals("Park B", PostManager.getPostsList().get(0).getPlace().getName());
		// Back pops the list off the group; idle() lets the pop finish before the map is checked
		// on top.
		group.onBackPressed(); // the Back key
		idle();
		assertTrue(top(group) == map);

		// The returned index is the cluster's position in PostManager's list, and the grid gets
		// the same position as CLUSTER_ID.
		int cluster = tapPin(mapView, "Cafe A");
		Activity grid = top(group);
		assertTrue(grid instanceof PostGridActivity);
		assertEquals(cluster, grid.getIntent().getIntExtra("CLUSTER_ID", -1));
		// A cluster pin titles the grid with its post count instead of a place name.
		assertEquals("2 posts", grid.getIntent().getStringExtra("NAME"));
		List<Post> shown = PostGridJobsTest.posts(grid);
		assertEquals(2, shown.size());
		assertEquals("Cafe A", shown.get(1).getPlace().getName());
		assertEquals(View.GONE, grid.findViewById(R.id.mapview).getVisibility());
	}

	/** Taps the pin of the cluster whose first post is at that place, at its position on the map; returns its index. */
	static int tapPin(ClusterMapView mapView, String placeName) {
		// Matches on the first post's place name, so when several clusters start at one place the
		// first one wins.
		List<ArrayList<Post>> clusters = PostManager.getClusterList();
		for (int i = 0; i < clusters.size(); i++) {
			if (clusters.get(i).get(0).getPlace().getName().equals(placeName)) {
				Point p = mapView.getProjection().toPixels(clusters.get(i).get(0).getClusterGPoint(), null);
				// The touch lands 10 px above the projected point. A down followed by an up at the
				// same spot makes a tap, and idle() then lets the click open its screen before the
				// index is returned.
				touch(mapView, MotionEvent.ACTION_DOWN, p.x, p.y - 10);
				touch(mapView, MotionEvent.ACTION_UP, p.x, p.y - 10);
				idle();
				return i;
			}
		}
		// Fails the test when no cluster starts at that place.
		throw new AssertionError("no pin at " + placeName);
	}

	// ---- helpers

	/** Each cluster's first place name with its number of posts, as the map grouped them. */
	static Map<String, Integer> clusters() {
		// TreeMap sorts by name, so toString gives a fixed text such as "{Cafe A=2, Park B=1}".
		// Two clusters that start at the same place would keep only the last one's size.
		Map<String, Integer> m = new TreeMap<String, Integer>();
		for (ArrayList<Post> c : PostManager.getClusterList())
			m.put(c.get(0).getPlace().getName(), c.size());
		return m;
	}

	/** The count on each pin view, "-" where none shows, sorted. */
	static List<String> pinLabels(ClusterMapView mapView) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < mapView.getChildCount(); i++) {
			TextView b = (TextView) mapView.getChildAt(i).findViewById(R.id.pin_btn);
			l.add(b.getVisibility() == View.VISIBLE ? b.getText().toString() : "-");
		}
		Collections.sort(l);
		return l;
	}

	/**
	 * The group's screen in front. The host's Activity.getParent() answers only what the test set, so the group is
	 * set as the parent, as on a device.
	 */
	/** Draws the screen once, as the device's next frame would (the host draws no frames itself). */
	static void frame(Activity a) {
		// idle() first runs any pending messages, so the decor has its size and content before it
		// is drawn.
		idle();
		View decor = a.getWindow().getDecorView();
		// Bitmap.createBitmap throws when the width or height is 0, so this needs a decor view
		// that has been laid out.
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static double randomLat() {
		// (-3 + 6 * r) spans [-3, 3); multiplying by 1E6, rounding, then dividing keeps six
		// decimals, e.g. 1.2345674 becomes 1.234567.
		return Math.round((-3 + 6 * RANDOM.nextDouble()) * 1E6) / 1E6;
	}

	private static double randomLon() {
		return Math.round((-160 + 20 * RANDOM.nextDouble()) * 1E6) / 1E6;
	}

	private static double north(double metres) {
		// One degree of latitude is taken as 111195 m; north(5000) = 5000 / 111195, which is about
		// 0.044966.
		return Math.round(metres / 111195.0 * 1E6) / 1E6;
	}

	private static double east(double lat, double metres) {
		// A degree of longitude shrinks by cos(lat). At lat 0, east(0, 500) is about 0.004497; at
		// lat 3 the result is about 0.14% larger.
		return Math.round(metres / (111195.0 * Math.cos(Math.toRadians(lat))) * 1E6) / 1E6;
	}

	private static double query(String url, String key) {
		// Double.parseDouble throws when the key is missing from the URL.
		return Double.parseDouble(Uri.parse(url).getQueryParameter(key));
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant, with meta state 0. The event is recycled
		// after dispatch because obtain takes it from a shared pool.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Registers a new user and signs in as them, as RegisterActivity does; returns the user id. */
	static String register() throws Exception {
		// An eight-character random nickname gives each call a new account and a matching email
		// address.
		String name = "m" + UUID.randomUUID().toString().substring(0, 8);
		Map<String, String> f = new HashMap<String, String>();
		f.put("email", name + "@mail.example");
		f.put("nickname", name);
		f.put("password", Util.md5("secret"));
		byte[] r = WebServiceClient.doPost("http://api.service.example/api/users/register", f);
		// getLoginResponse stores the id and token in preferences, which is why the user id can be
		// read back right after.
		assertTrue(new JSonParser().getLoginResponse(new ByteArrayInputStream(r)));
		return PreferencesUtil.getString(PreferencesUtil.USER_ID);
	}

	/** A photo post at a new place, as SharePostActivity's params and PostListActivity.sendPost send it. */
	static JSONObject post(double lat, double lon, String placeName) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("lat", "" + lat);
		p.put("lon", "" + lon);
		p.put("place_name", placeName);
		return send(p, jpeg(), null);
	}

	/** A photo post at a known place. */
	static JSONObject post(String placeId) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("place_id", placeId);
		return send(p, jpeg(), null);
	}

	static String place(JSONObject post) throws Exception {
		return post.getJSONObject("place").getString("place_id");
	}

	static JSONObject send(Map<String, String> p, File media, File thumb) throws Exception {
		p.put("title", "t");
		// media_type is "0" for a plain photo and "1" when a thumbnail goes with the media, as
		// with a video.
		p.put("media_type", thumb == null ? "0" : "1");
		// A one-element array lets the anonymous callback hand the response back to this method.
		final byte[][] out = new byte[1][];
		WebServiceClient.IWebserviceCallback cb = new WebServiceClient.IWebserviceCallback() {
			@Override
			public void onResponseReceived(byte[] response) {
				out[0] = response;
			}

			@Override
			public void onError(Exception e) {
				throw new AssertionError(e);
			}
		};
		if (thumb == null)
			WebServiceClient.doPost("http://service.example/api/posts", p, media.getPath(), cb);
		else
			WebServiceClient.doPost("http://service.example/api/posts", p, media.getPath(), thumb.getPath(), cb);
		// Blocks until the callback fires, then returns the envelope's "data" object, which holds
		// post_id and place.
		waitFor(() -> out[0] != null);
		return new JSONObject(new String(out[0], "UTF-8")).getJSONObject("data");
	}

	static File jpeg() throws Exception {
		File f = new File(context().getCacheDir(), "photo.jpg");
		// The image is written once into the cache dir and reused by every later call.
		if (!f.exists()) {
			BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
			img.setRGB(3, 3, 0xFF8800);
			ImageIO.write(img, "jpg", f);
		}
		return f;
	}
}
