/*
 * Exercises PostGridActivity in three modes chosen by its intent extras. PLACE_ID with LAT/LON
 * shows a place map, counts, distance and paged posts. USER_ID shows a user's posts, and adding
 * STARRED shows that user's stars. Posts are created through MapJobsTest's helpers before the
 * activity starts. The posts helper reads what the grid shows from the adapter wrapped under the
 * list's header, and waitFor polls it until each page arrives.
 */
package com.talnomex.starpin;

import static com.talnomex.starpin.MapJobsTest.jpeg;
import static com.talnomex.starpin.MapJobsTest.place;
import static com.talnomex.starpin.MapJobsTest.post;
import static com.talnomex.starpin.MapJobsTest.register;
import static com.talnomex.starpin.MapJobsTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.App;
import com.jalvito.adapter.PostGridAdapter;
import com.jalvito.data.Post;
import com.jalvito.map.PostOvelay;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WebServiceClient;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** PostGridActivity: a place's posts under its map, a user's posts and a user's starred posts, four to a row. */
public class PostGridJobsTest extends AppTest {

	@Test
	public void placeGridShowsMapCountsDistanceAndPagedPostsAndOpensACell() throws Exception {
		Random r = new Random();
		// Latitude 10–11 and longitude -150 to -149, rounded to six decimals.
		double lat = Math.round((10 + r.nextDouble()) * 1E6) / 1E6, lon = Math.round((-150 + r.nextDouble()) * 1E6) / 1E6;
		register();
		String placeId = place(post(lat, lon, "Old Town"));
		// 13 more posts plus the first make 14 photos at the place.
		for (int i = 0; i < 13; i++)
			post(placeId);
		Map<String, String> video = new HashMap<String, String>();
		video.put("place_id", placeId);
		File mp4 = new File(context().getCacheDir(), "clip.mp4");
		Files.write(mp4.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		// Passing a thumbnail makes send mark this post as media_type 1, the one video.
		send(video, mp4, jpeg());
		// 0.018 degrees × 111195 m is about 2001 m, which the header shows as "2.0 km".
		App.setLocation(giveFix(lat + 0.018, lon)); // about 2 km north

		MapActivityGroup group = Robolectric.buildActivity(MapActivityGroup.class).setup().get();
		Intent in = new Intent(group, PostGridActivity.class);
		in.putExtra("PLACE_ID", placeId);
		// LAT and LON travel as microdegree ints.
		in.putExtra("LAT", (int) (lat * 1E6));
		in.putExtra("LON", (int) (lon * 1E6));
		in.putExtra("NAME", "Old Town");
		// Pushing onto the group makes the grid the screen that top() returns.
		group.push("PostGridActivity", in);
		Activity grid = top(group);

		// the map: centred on the place at zoom 17, with the place's pin and the user's location
		MapView mapView = (MapView) grid.findViewById(R.id.mapview);
		assertEquals(17, mapView.getZoomLevel());
		// Allows 2 microdegrees of projection rounding at the centre pixel.
		assertEquals((int) (lat * 1E6), mapView.getProjection().fromPixels(mapView.getWidth() / 2, mapView.getHeight() / 2).getLatitudeE6(), 2);
		// The user's location overlay comes first, then the place's single pin.
		assertEquals(2, mapView.getOverlays().size());
		assertTrue(mapView.getOverlays().get(0) instanceof MyLocationOverlay);
		PostOvelay pin = (PostOvelay) mapView.getOverlays().get(1);
		assertEquals(1, pin.size());

		// places/{id}: the counts and the distance from the user; the first 14 posts, then the rest on scrolling
		ListView list = (ListView) grid.findViewById(R.id.listview);
		// 14 photos and 1 video make 15 posts; the first page holds 14.
		waitFor(() -> "1".equals(text(grid, R.id.grid_header_videos)) && posts(grid).size() == 14);
		assertEquals("14", text(grid, R.id.grid_header_photos));
		assertEquals("2.0 km", text(grid, R.id.grid_header_place_distance));
		// Scrolling to the last row triggers loading the next page.
		list.setSelection(list.getCount() - 1);
		waitFor(() -> posts(grid).size() == 15);
		// The wrapped adapter counts rows, not posts: 15 posts at four per row give 4 rows.
		assertEquals(4, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount()); // rows of 4,4,4,3
		// Position 0 is the header, so position 1 is the first row of posts.
		ViewGroup row0 = (ViewGroup) list.getAdapter().getView(1, null, list);
		// Posts are newest first, so the video is the first cell.
		assertEquals(View.VISIBLE, row0.getChildAt(0).findViewById(R.id.grid_image_video).getVisibility()); // newest: the video
		assertEquals(View.GONE, row0.getChildAt(1).findViewById(R.id.grid_image_video).getVisibility());

		// refresh: the same two overlays; the old location overlay stops listening
		MyLocationOverlay old = (MyLocationOverlay) mapView.getOverlays().get(0);
		grid.findViewById(R.id.header_btn_refresh).performClick();
		assertEquals(2, mapView.getOverlays().size());
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		// Refresh replaces the location overlay, and the replaced one must no longer receive
		// location updates.
		assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(old));

		// directions from the user to the place
		grid.findViewById(R.id.grid_header_navigation_btn).performClick();
		Intent nav = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, nav.getAction());
		// The destination comes from microdegree ints divided back, so it has at most six
		// decimals; the start is the user's fix.
		assertEquals("http://maps.google.com/maps?saddr=" + (lat + 0.018) + "," + lon + "&daddr=" + (int) (lat * 1E6) / 1E6 + ","
				+ (int) (lon * 1E6) / 1E6, nav.getDataString());

		// a cell opens the post list at that post (second row, second cell)
		ViewGroup row1 = (ViewGroup) list.getAdapter().getView(2, null, list);
		// The second cell of the second row is post 4 + 1 = 5, which is passed as SELECTED_ID.
		row1.getChildAt(1).findViewById(R.id.grid_image).performClick();
		Activity opened = top(group);
		assertTrue(opened instanceof PostListActivity);
		assertEquals(5, opened.getIntent().getIntExtra("SELECTED_ID", -1));
		assertEquals("http://photopins.example/api/posts?place_id=" + placeId, opened.getIntent().getStringExtra("URL"));
		assertEquals("Old Town", opened.getIntent().getStringExtra("NAME"));
	}

	@Test
	public void userGridListsTheirPostsAndStarredGridTheirStars() throws Exception {
		String author = register();
		JSONObject first = post(20.5, -140.5, "Bay");
		post(place(first));
		// Registering again switches the signed-in user to the fan, who then stars the first post.
		register(); // the fan
		String fan = PreferencesUtil.getString(PreferencesUtil.USER_ID);
		WebServiceClient.doPost("http://photoapp.example/api/posts/" + first.getString("post_id") + "/starpin",
				new HashMap<String, String>());
		App.setLocation(giveFix(20.5, -140.5));

		Intent in = new Intent(context(), PostGridActivity.class);
		in.putExtra("USER_ID", author);
		in.putExtra("NAME", "author");
		Activity grid = Robolectric.buildActivity(PostGridActivity.class, in).setup().get();
		waitFor(() -> posts(grid).size() == 2);
		// A user grid has no place, so its map is hidden.
		assertEquals(View.GONE, grid.findViewById(R.id.mapview).getVisibility());
		// refresh loads the first page again, with the same empty rows below it
		ListView list = (ListView) grid.findViewById(R.id.listview);
		int rows = list.getCount();
		View refresh = grid.findViewById(R.id.header_btn_refresh);
		refresh.performClick();
		// The refresh button hides while the page reloads and shows again when it is done.
		assertEquals(View.GONE, refresh.getVisibility());
		waitFor(() -> refresh.getVisibility() == View.VISIBLE);
		assertEquals(2, posts(grid).size());
		// The reload keeps the same row count, padding included.
		assertEquals(rows, list.getCount());

		in = new Intent(context(), PostGridActivity.class);
		in.putExtra("USER_ID", fan);
		// STARRED switches the grid to the posts this user has starred.
		in.putExtra("STARRED", 1);
		in.putExtra("NAME", "starred");
		Activity starred = Robolectric.buildActivity(PostGridActivity.class, in).setup().get();
		waitFor(() -> posts(starred).size() == 1);
		assertEquals(first.getString("post_id"), posts(starred).get(0).getId());
		assertEquals("starred", text(starred, R.id.header_btn_logo));
	}

	/** The posts the grid shows (empty before its first page). */
	static List<Post> posts(Activity grid) {
		ListView list = (ListView) grid.findViewById(R.id.listview);
		// Until the first page arrives, the list has no header-wrapped adapter, so an empty list
		// is returned.
		if (!(list.getAdapter() instanceof HeaderViewListAdapter))
			return new ArrayList<Post>();
		return ((PostGridAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getListAdapter();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
