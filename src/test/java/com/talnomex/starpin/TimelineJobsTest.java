/*
 * Tests the post timeline and its neighbouring screens end to end against the shared backend. Each
 * test registers a fresh user and uploads JPEG posts whose pixel width identifies them, at a
 * random spot so no other test's posts show up nearby. List screens are driven through their
 * views, their adapters and the header popups via pick. Loads are awaited on adapter counts, the
 * header progress bar or a picture's width. Uploads use WebServiceClient's multipart callback
 * call; reads use doGet and JSonParser. Request lines in ShadowLog, a 503 context added to the
 * backend's HttpServer and a dropped active network let the tests see requests and force failures.
 */
package com.talnomex.starpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.actionbarsherlock.view.MenuItem;
import com.jalvito.adapter.PostAdapter;
import com.jalvito.adapter.PostAdapter_good;
import com.jalvito.adapter.PostSignAdapter;
import com.jalvito.data.InstagramPost;
import com.jalvito.data.Post;
import com.jalvito.data.PostManager;
import com.jalvito.image.ImageReceivedCallback;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WebServiceClient;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

/** Timeline, a row's actions, the other list modes, comments, upload, the starred list and the pinch image. */
public class TimelineJobsTest extends AppTest {

	/**
	 * Base posts endpoint; single posts, comments and stars hang under it as sub-paths built with
	 * a post id.
	 */
	private static final String POSTS = "http://service.example/api/posts";
	/**
	 * Unseeded, so spot() gives each run and each test a different place.
	 */
	private static final Random RANDOM = new Random();

	/**
	 * One timeline is walked through its first page, paging, refresh on resume, a resume without a
	 * fix, and each header popup (radius, source filter, logo).
	 */
	@Test
	public void timelineLoadsNearbyPagesRefreshesAndSwitchesByPopups() throws Exception {
		register();
		double[] at = spot();
		// Eleven nearby posts: one more than a page of 10, so scrolling to the end must fetch
		// exactly one older post.
		for (int i = 0; i < 11; i++)
			upload(at, "near" + i, 30, false);
		// 0.05 degrees of latitude north; the radius preference 0 keeps it out, and it appears
		// only after medium (value 1) is picked.
		upload(new double[] { at[0] + 0.05, at[1] }, "far", 30, false); // 5.5 km away
		PreferencesUtil.putInt(PreferencesUtil.RADIUS, 0);
		ActivityController<TimelineActivityGroup> group = timeline(at);
		final PostListActivity list = child(group.get());
		giveFix(at[0], at[1]);
		// The first page holds the 10 newest of the 11, so row 0 is near10, the last one uploaded.
		waitFor(() -> list.adapter.getCount() == 10);
		final View row = row(list, 0);
		assertEquals("near10", text(row, R.id.list_view_factory_post_textView_date));
		// A width of 30 means the row's picture is decoded and no worker task is left on the view.
		waitFor(() -> width(row, R.id.list_view_factory_post_imageView_picture) == 30);

		for (int i = 0; i < 5; i++) { // resumes that find no newer posts leave paging on
			group.pause().resume();
			giveFix(at[0], at[1]);
			waitFor(() -> !loading(list));
		}
		// Selecting the last of the 10 rows reaches the end of the list, which asks for the next
		// older page: near0 becomes item 10.
		list.listView.setSelection(9); // the end: older posts
		waitFor(() -> list.adapter.getCount() == 11);
		assertEquals("near0", list.adapter.getItem(10).getTitle());
		// Back at the top, and waiting until loading stops so the next resume starts from an idle
		// list.
		list.listView.setSelection(0);
		waitFor(() -> !loading(list));

		upload(at, "newest", 30, false); // resume: newer posts
		group.pause().resume();
		giveFix(at[0], at[1]);
		waitFor(() -> list.adapter.getCount() == 12);
		assertEquals("newest", list.adapter.getItem(0).getTitle());
		// With the provider off, the resume gets no fix; idling 20 s lets the wait for a fix run
		// out, after which the list asks around its last fix and finds "no fix".
		upload(at, "no fix", 30, false); // a resume that gets no fix asks around the last one
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		group.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		waitFor(() -> list.adapter.getCount() == 13);
		// The fix is given again so later steps have a current location.
		giveFix(at[0], at[1]);

		ImageView radius = (ImageView) list.findViewById(R.id.header_btn_radius);
		TextView logo = (TextView) list.findViewById(R.id.header_btn_logo);
		// The radius popup item stores RADIUS 1 and writes its title into the logo text.
		pick(radius, R.string.actionbar_radius_medium);
		waitFor(() -> !loading(list) && titles(list).contains("far"));
		assertEquals(1, PreferencesUtil.getInt(PreferencesUtil.RADIUS));
		assertEquals(context().getString(R.string.actionbar_radius_medium), logo.getText().toString());

		// no Instagram posts offline; the radius icon keeps the radius
		View filter = list.findViewById(R.id.header_btn_filters);
		pick(filter, R.string.actionbar_filter_instagram);
		waitFor(() -> !loading(list) && list.adapter.getCount() == 0);
		// The source filter is saved as 2; the radius icon still shows the medium drawable because
		// choosing a source leaves the radius as it was.
		assertEquals(2, PreferencesUtil.getInt(PreferencesUtil.POST_FILTER));
		assertEquals(R.drawable.icon_radius_medium_shadow, shadowOf(radius.getDrawable()).getCreatedFromResId());
		pick(filter, R.string.actionbar_filter_all);
		waitFor(() -> !loading(list) && list.adapter.getCount() == 10);

		// All posts belong to the signed-in user, so the following list also has a full page of
		// 10.
		pick(logo, R.string.actionbar_filter_following); // own posts count
		waitFor(() -> !loading(list) && list.adapter.getCount() == 10);
		assertEquals(context().getString(R.string.actionbar_filter_following), logo.getText().toString());
		assertEquals(View.GONE, radius.getVisibility());
		// Picking a radius from the logo popup leaves following mode, shows the radius icon again
		// and loads nearby posts, the far one included.
		pick(logo, R.string.actionbar_radius_medium);
		waitFor(() -> !loading(list) && titles(list).contains("far"));
		assertEquals(View.VISIBLE, radius.getVisibility());
	}

	/**
	 * A source filter saved before the timeline starts is applied to its first load: filter 2
	 * shows none of the native post.
	 */
	@Test
	public void savedSourceFilterIsUsedWhenTheTimelineStarts() throws Exception {
		register();
		double[] at = spot();
		upload(at, "native", 30, false);
		PreferencesUtil.putInt(PreferencesUtil.POST_FILTER, 2);
		final PostListActivity list = child(timeline(at).get());
		giveFix(at[0], at[1]);
		waitFor(() -> !loading(list));
		assertEquals(0, list.adapter.getCount());
	}

	/**
	 * One row's actions are exercised: star, comments, profile, place, each "more" dialog item,
	 * and opening media.
	 */
	@Test
	public void rowActionsStarCommentProfilePlaceMoreAndMedia() throws Exception {
		register();
		double[] at = spot();
		// Uploaded by the first user, so later "more" item 2 reports it instead of deleting it.
		String otherId = upload(at, "other", 41, false);
		// Registering again signs the app in as a second user, who owns the next two posts.
		String me = register();
		String mineId = upload(at, "mine", 42, false);
		String videoId = upload(at, "video", 43, true);
		ActivityController<TimelineActivityGroup> group = timeline(at);
		final PostListActivity list = child(group.get());
		giveFix(at[0], at[1]);
		// Rows run newest first: 0 video, 1 mine, 2 other.
		waitFor(() -> list.adapter.getCount() == 3);

		// Starring another user's post sets its count text to "1", and the backend's copy of the
		// post reports haspin 1.
		click(row(list, 2), R.id.list_view_factory_post_button_star);
		waitFor(() -> list.adapter.getItem(2).isHasStarpin());
		assertEquals("1", text(row(list, 2), R.id.list_view_factory_post_button_star_text));
		assertTrue(get(POSTS + "/" + otherId).contains("\"haspin\":1"));
		click(row(list, 2), R.id.list_view_factory_post_button_star);
		waitFor(() -> !list.adapter.getItem(2).isHasStarpin());
		// After unstarring, the count text is empty, not "0".
		assertEquals("", text(row(list, 2), R.id.list_view_factory_post_button_star_text));

		click(row(list, 2), R.id.list_view_factory_post_button_comment);
		// The comment button starts CommentsActivity with the post id as ID.
		assertEquals(otherId, started(CommentsActivity.class).getStringExtra("ID"));

		// The user button on the signed-in user's row pushes ProfileActivity into the timeline
		// group, carrying that user's id.
		click(row(list, 1), R.id.list_view_factory_post_imageBtn_user);
		assertEquals(me, top(group.get()).getIntent().getStringExtra("ID"));
		assertTrue(top(group.get()) instanceof ProfileActivity);
		group.get().onBackPressed();
		// The place button pushes PostGridActivity with the row's place id as PLACE_ID.
		click(row(list, 1), R.id.list_view_factory_post_button_place);
		assertTrue(top(group.get()) instanceof PostGridActivity);
		assertEquals(list.adapter.getItem(1).getPlace().getId(), top(group.get()).getIntent().getStringExtra("PLACE_ID"));
		group.get().onBackPressed();
		// Back returns to the very same list instance, not to a new one.
		assertTrue(top(group.get()) == list);

		more(list, 2, 0); // share
		// Share is started wrapped in a chooser; the inner SEND intent carries the post's web
		// link.
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("http://photoapp.example/post/" + otherId, share.getStringExtra(Intent.EXTRA_TEXT));
		more(list, 2, 1); // directions
		Intent maps = nextStarted();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		assertTrue(maps.getDataString().startsWith("http://maps.google.com/maps?saddr="));
		// The destination latitude is cut, not rounded, to six decimals: -12.3456789 × 1E6 casts
		// to -12345678, and ÷ 1E6 gives -12.345678.
		assertTrue(maps.getDataString().contains("&daddr=" + (int) (at[0] * 1E6) / 1E6));
		more(list, 2, 2); // report another's post
		waitFor(() -> context().getString(R.string.report_abuse_answer).equals(ShadowToast.getTextOfLatestToast()));
		// On the signed-in user's own post, item 2 deletes it; the list drops to 2 rows and the
		// backend answers success 0 for that id.
		more(list, 1, 2); // delete one's own
		waitFor(() -> list.adapter.getCount() == 2);
		assertFalse(titles(list).contains("mine"));
		assertTrue(get(POSTS + "/" + mineId).contains("\"success\":0"));
		// A list opened on the deleted post's id must finish loading with no rows.
		final PostListActivity gone = Robolectric.buildActivity(PostListActivity.class,
				new Intent(context(), PostListActivity.class).putExtra("POST_ID", mineId)).setup().get();
		waitFor(() -> !loading(gone));
		assertEquals(0, gone.adapter.getCount());
		// Comments for the deleted post still get an adapter, and the header's back button
		// finishes the screen.
		final CommentsActivity noPost = Robolectric.buildActivity(CommentsActivity.class,
				new Intent(context(), CommentsActivity.class).putExtra("ID", mineId)).setup().get();
		waitFor(() -> noPost.adapter != null);
		noPost.findViewById(R.id.header_btn_back).performClick();
		assertTrue(noPost.isFinishing());

		// After the delete, row 0 is the video and row 1 the other user's photo; a video opens the
		// wall player with its mp4 and thumbnail URLs.
		click(row(list, 0), R.id.list_view_factory_post_imageView_picture);
		Intent video = started(VideoPlayerWallActivity.class);
		assertTrue(video.getStringExtra("VIDEO").endsWith("/" + videoId + "/original.mp4"));
		assertTrue(video.getStringExtra("THUMB").contains("/" + videoId + "/"));
		// A photo opens the pager with the pictures of both remaining rows in list order, so the
		// other post's picture is entry 1.
		click(row(list, 1), R.id.list_view_factory_post_imageView_picture);
		Intent pager = started(ImagePagerActivity.class);
		assertEquals(2, pager.getStringArrayListExtra("URLS").size());
		assertTrue(pager.getStringArrayListExtra("URLS").get(1).contains("/" + otherId + "/"));
		final ImageView page = (ImageView) Robolectric.buildActivity(ImagePagerActivity.class, pager).setup().get()
				.findViewById(R.id.image); // first page: the video's picture
		// The pager's first page shows the video's picture, uploaded 43 pixels wide.
		waitFor(() -> width(page) == 43);
	}

	/**
	 * A view asked for two pictures in a row must end with the second one, and the cache file
	 * written for it must not stay open.
	 */
	@Test
	public void reusedViewShowsTheLastPictureAskedFor() throws Exception {
		register();
		double[] at = spot();
		upload(at, "first", 51, false);
		upload(at, "second", 52, false);
		// Newest first: item 0 is "second" (width 52), item 1 is "first" (width 51).
		List<Post> posts = parse(get("http://service.example/api/posts?lat=" + at[0] + "&lon=" + at[1] + "&distance=1000&limit=10"));
		// a row reused while its first picture still loads, as NotificationAdapter reuses its thumbnails
		final ImageView view = new ImageView(context());
		Bitmap placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		ImageManager.getInstance().getImage(view, ((InstagramPost) posts.get(1)).getBigUrl(), 1, placeholder);
		// The second request on the same view replaces the first, so the view must settle on width
		// 52, never 51.
		ImageManager.getInstance().getImage(view, ((InstagramPost) posts.get(0)).getBigUrl(), 1, placeholder);
		waitFor(() -> width(view) == 52);
		// the picture written to the cache is closed again
		String cached = new File(SDCardUtil.getContentDir(context()) + (((InstagramPost) posts.get(0)).getBigUrl().hashCode() + "1")).getCanonicalPath();
		// On Linux each open descriptor of the process is listed under /proc/self/fd; none may
		// resolve to the cached file.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(cached.equals(fd.getCanonicalPath()));
	}

	@Test
	public void libraryAdaptersBindPostsOfEveryKindAndTheLastPictureAskedFor() throws Exception {
		register();
		double[] at = spot();
		upload(at, "first", 61, false);
		upload(at, "second", 62, false);
		List<Post> posts = parse(get(POSTS + "?lat=" + at[0] + "&lon=" + at[1] + "&distance=1000&limit=10"));
		Post still = posts.get(0);
		posts.add(new Post("0", still.getgPoint(), still.getAuthor(), still.getPlace())); // not an Instagram post
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		ListView parent = new ListView(screen);
		ImageReceivedCallback none = d -> {};

		// Three posts go in, one of them a plain Post, yet the pager receives only two URLs.
		new PostAdapter(screen, none, posts).getView(0, null, parent).findViewById(R.id.list_view_factory_post_imageView_picture).performClick();
		assertEquals(2, started(ImagePagerActivity.class).getStringArrayListExtra("URLS").size());
		// The comment count text is empty when a post has no comments.
		assertEquals("", text(new PostAdapter_good(screen, none, posts).getView(0, null, parent), R.id.list_view_factory_post_button_comment_text));
		PostSignAdapter sign = new PostSignAdapter(screen, none, posts);
		// The row built for position 0 is passed back as convertView for position 2, the plain
		// Post; tapping its picture must start nothing.
		View row = sign.getView(2, sign.getView(0, null, parent), parent); // a recycled row
		click(row, R.id.list_view_factory_post_imageView_picture);
		assertEquals(null, nextStarted());

		// a view asked for another picture while its first one still downloads gets only the last
		final List<Integer> delivered = Collections.synchronizedList(new ArrayList<Integer>());
		// Callbacks may arrive on other threads, hence the synchronized list; the two posts are
		// uploaded 61 and 62 pixels wide.
		ImageView view = new ImageView(screen);
		// The first request for the older picture (61) is superseded by the next one on the same
		// view, so only 62 may be delivered.
		com.jalvito.image.ImageManager.getImage(view, 1, screen, ((InstagramPost) posts.get(1)).getBigUrl(), d -> delivered.add(d.bmp.getWidth()), false);
		com.jalvito.image.ImageManager.getImage(view, 1, screen, ((InstagramPost) still).getBigUrl(), d -> delivered.add(d.bmp.getWidth()), false);
		waitFor(() -> delivered.contains(62));
		// The pause gives a late delivery of 61 time to arrive before the list is checked to hold
		// 62 alone.
		Thread.sleep(500);
		assertEquals(Arrays.asList(62), delivered);
		// ... also when the last one comes from the file that download left
		delivered.clear();
		// The same pair again with another size argument; this time the second picture can be read
		// from the file the first round left.
		com.jalvito.image.ImageManager.getImage(view, 2, screen, ((InstagramPost) posts.get(1)).getBigUrl(), d -> delivered.add(d.bmp.getWidth()), false);
		com.jalvito.image.ImageManager.getImage(view, 1, screen, ((InstagramPost) still).getBigUrl(), d -> delivered.add(d.bmp.getWidth()), false);
		waitFor(() -> delivered.contains(62));
		Thread.sleep(500);
		assertEquals(Arrays.asList(62), delivered);
	}

	/**
	 * Covers PostListActivity's other entry points: POST_ID, COMMENT, SELECTED_ID with URL, and
	 * CLUSTER_ID.
	 */
	@Test
	public void otherModesSinglePostCommentsGridListAndCluster() throws Exception {
		String me = register();
		double[] at = spot();
		for (int i = 0; i < 12; i++)
			upload(at, "p" + i, 30, false);
		String id = upload(at, "single", 30, false);

		// POST_ID (a notification): that post, again on refresh; COMMENT=1 opens its comments at once
		Intent one = new Intent(context(), PostListActivity.class).putExtra("POST_ID", id);
		// Thirteen posts exist at the spot, yet a list opened with POST_ID shows that post alone.
		final PostListActivity single = Robolectric.buildActivity(PostListActivity.class, one).setup().get();
		waitFor(() -> !loading(single) && single.adapter.getCount() == 1);
		assertEquals("single", single.adapter.getItem(0).getTitle());
		// The client's logged request shows the single-post URL with an empty limit.
		assertTrue(requested("http://service.example/api/posts/" + id + "?&limit="));
		// Refresh on a single-post list fetches the same post again, keeping one row.
		single.findViewById(R.id.header_btn_refresh).performClick();
		waitFor(() -> !loading(single) && single.adapter.getCount() == 1);
		// With COMMENT=1 the list opens that post's comments right away.
		Robolectric.buildActivity(PostListActivity.class, new Intent(one).putExtra("COMMENT", 1)).setup();
		assertEquals(id, started(CommentsActivity.class).getStringExtra("ID"));

		// from a grid: the handed list at the tapped item, older pages through URL
		String url = "http://photopins.example/api/posts?user_id=" + me;
		// The first page of the user's own posts, newest first: single, p11 … p3.
		List<Post> posts = parse(get(url + "&limit=10"));
		// The grid's posts are handed over through PostManager's static list, not through the
		// intent.
		PostManager.setPostsList(new ArrayList<Post>(posts));
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // the user tapped a cell
		// SELECTED_ID is the tapped cell's index; URL is where older pages are fetched from.
		Intent fromGrid = new Intent(context(), PostListActivity.class).putExtra("SELECTED_ID", 4).putExtra("URL", url);
		ActivityController<PostListActivity> controller = Robolectric.buildActivity(PostListActivity.class, fromGrid).setup();
		final PostListActivity grid = controller.get();
		idle();
		// The list opens scrolled to the tapped post.
		assertEquals(4, grid.listView.getFirstVisiblePosition());
		// The end of the handed 10 triggers an older page from URL, bringing in p2, p1 and p0 for
		// 13 rows.
		grid.listView.setSelection(9);
		waitFor(() -> grid.adapter.getCount() == 13);
		assertEquals("p0", grid.adapter.getItem(12).getTitle());
		grid.listView.setSelection(0);
		waitFor(() -> !loading(grid));
		// Refresh reloads only the first page of 10 from URL.
		grid.findViewById(R.id.header_btn_refresh).performClick();
		waitFor(() -> !loading(grid) && grid.adapter.getCount() == 10);
		controller.pause().resume(); // must not leave the spinner running
		waitFor(() -> !loading(grid));

		// a map cluster: its posts, no request
		ArrayList<ArrayList<Post>> clusters = new ArrayList<ArrayList<Post>>();
		// Cluster 0 holds the first two posts of the page; CLUSTER_ID selects it from
		// PostManager's static list.
		clusters.add(new ArrayList<Post>(posts.subList(0, 2)));
		PostManager.setClusterList(clusters);
		Intent cluster = new Intent(context(), PostListActivity.class).putExtra("CLUSTER_ID", 0);
		PostListActivity shown = Robolectric.buildActivity(PostListActivity.class, cluster).setup().get();
		// Read straight after setup(): cluster posts are shown without any request.
		assertEquals(2, shown.adapter.getCount());
		assertEquals("single", shown.adapter.getItem(0).getTitle());
	}

	/**
	 * The comments screen shows the title first, sends a comment, reports a failed send and a
	 * failed fetch, and its count reaches the row on resume.
	 */
	@Test
	public void commentsShowTitleSendAndBackSetsTheRowCount() throws Exception {
		register();
		double[] at = spot();
		String id = upload(at, "A title", 30, false);
		ActivityController<TimelineActivityGroup> group = timeline(at);
		final PostListActivity list = child(group.get());
		giveFix(at[0], at[1]);
		waitFor(() -> list.adapter.getCount() == 1);
		click(row(list, 0), R.id.list_view_factory_post_button_comment);

		// The intent the comment button started is replayed to build the comments screen.
		final CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, nextStarted()).setup().get();
		waitFor(() -> comments.adapter != null);
		// Before any comment is sent, the only entry is the post's title, shown as the body of
		// item 0.
		assertEquals(1, ((ListView) comments.findViewById(R.id.comments_listview)).getAdapter().getCount());
		assertEquals("A title", comments.adapter.getItem(0).getBody());
		((TextView) comments.findViewById(R.id.comments_edittext)).setText("Nice place");
		// Sending appends the new comment as item 1 and stores it on the backend.
		comments.findViewById(R.id.comments_btn_post).performClick();
		waitFor(() -> comments.adapter.getCount() == 2);
		assertEquals("Nice place", comments.adapter.getItem(1).getBody());
		assertTrue(get("http://app.example/api/posts/" + id + "/comments").contains("Nice place"));
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null); // a failed send stops the progress and says so
		((TextView) comments.findViewById(R.id.comments_edittext)).setText("Offline");
		comments.findViewById(R.id.comments_btn_post).performClick();
		// With no active network, the send stops the header spinner, shows a dialog and enables
		// the post button again.
		waitFor(() -> comments.findViewById(R.id.header_progressbar).getVisibility() == View.GONE);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(comments.findViewById(R.id.comments_btn_post).isEnabled());
		shadowOf(cm).setActiveNetworkInfo(online);
		// online, but the server answers 503 to the comments fetch: the user is told all the same
		Dialog offline = ShadowDialog.getLatestDialog();
		// The backend's private HttpServer is read by reflection to add a context for this post's
		// comments path alone.
		HttpServer http = ReflectionHelpers.getField(BackendServer.startOnce(), "http");
		String path = "/api/posts/" + id + "/comments";
		// HttpServer sends each request to the context with the longest matching path, so this 503
		// handler takes the comments fetch from the regular one.
		http.createContext(path, ex -> { ex.sendResponseHeaders(503, -1); ex.close(); });
		try {
			touch(comments.findViewById(R.id.header_btn_refresh));
			// A new dialog, other than the offline one, shows that the 503 answer is reported as
			// well.
			waitFor(() -> ShadowDialog.getLatestDialog() != offline && ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// Removing the context in finally restores normal answers for later tests on the
			// shared server.
			http.removeContext(path);
		}

		comments.findViewById(R.id.header_btn_back).performClick();
		assertTrue(comments.isFinishing());
		// Resuming the group refreshes the row, whose comment count now reads "1" for the one
		// comment sent while online.
		group.pause().resume();
		assertEquals("1", text(row(list, 0), R.id.list_view_factory_post_button_comment_text));
	}

	@Test
	public void uploadShowsProgressThenThePostAndRetriesAfterAFailure() throws Exception {
		register();
		double[] at = spot();
		for (int i = 0; i < 8; i++) // rows enough that the top of the list asks for no older page
			upload(at, "before", 30, false);
		ActivityController<TimelineActivityGroup> group = timeline(at);
		final PostListActivity list = child(group.get());
		giveFix(at[0], at[1]);
		waitFor(() -> list.adapter.getCount() == 8);
		final View infobar = list.findViewById(R.id.infobar_layout);

		// Delivering the camera intent through the group shows the sending infobar at once, before
		// the upload ends.
		group.get().showTimelineAndDeliverIntent(sendIntent(at, "photo", null));
		assertEquals(View.VISIBLE, infobar.getVisibility());
		assertEquals(context().getString(R.string.dialog_sending_post), text(infobar, R.id.infobar_text));
		waitFor(() -> infobar.getVisibility() == View.GONE); // sent: the list asks for a fix and newer posts
		giveFix(at[0], at[1]);
		waitFor(() -> list.adapter.getCount() == 9);
		assertEquals("photo", list.adapter.getItem(0).getTitle());
		// The upload is logged as a request to the posts endpoint over https.
		assertTrue(requested("https://service.example/api/posts"));
		list.sendPost(sendIntent(at, "no video", null).putExtra("video_url", "")); // sent as a photo
		waitFor(() -> infobar.getVisibility() == View.GONE);
		giveFix(at[0], at[1]);
		waitFor(() -> list.adapter.getCount() == 10);

		// a video with its picture, sent offline: Retry sends it again
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be restored after the offline attempt.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		list.sendPost(sendIntent(at, "clip", mp4()));
		// The failed send shows a warning dialog and hides the infobar.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog warning = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, infobar.getVisibility());
		shadowOf(cm).setActiveNetworkInfo(online);
		// With the network back, the dialog's OK button (Retry) dismisses it and sends the same
		// post again.
		warning.findViewById(R.id.warning_dialog_ok_btn).performClick();
		assertFalse(warning.isShowing());
		assertEquals(View.VISIBLE, infobar.getVisibility());
		waitFor(() -> infobar.getVisibility() == View.GONE);
		giveFix(at[0], at[1]);
		waitFor(() -> list.adapter.getCount() == 11);
		assertEquals("clip", list.adapter.getItem(0).getTitle());
		// The retried post arrives with media type 1 because the intent carried a video file.
		assertEquals(1, list.adapter.getItem(0).getMediaType());

		// a post the server refuses (the session has ended): the same error and Retry
		PreferencesUtil.putString(PreferencesUtil.USER_TOKEN, "ended");
		// The server refuses a post made with the stored token "ended", which must end in the same
		// error dialog as the offline case.
		list.sendPost(sendIntent(at, "refused", null));
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, infobar.getVisibility());
		// The server's refusal also shows a "Please log in" toast.
		assertEquals("Please log in", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void starredListAndPinchImageWhenStarted() throws Exception {
		register();
		double[] at = spot();
		String id = upload(at, "starred", 71, false);
		upload(at, "plain", 30, false);
		// Starring one of the two posts through the API beforehand; the starred list must show
		// that one alone.
		WebServiceClient.doPost("http://photoapp.example/api/posts/" + id + "/starpin", new HashMap<String, String>());

		StarpinListActivity starred = Robolectric.buildActivity(StarpinListActivity.class).setup().get();
		final ListView rows = (ListView) starred.findViewById(R.id.listview);
		waitFor(() -> rows.getAdapter().getCount() == 1);
		assertEquals("starred", ((Post) rows.getAdapter().getItem(0)).getTitle());

		// The pinch screen gets the post's big picture URL and must show it 71 pixels wide.
		Intent i = new Intent(context(), ImagePinchActivity.class).putExtra("URL", ((InstagramPost) rows.getAdapter().getItem(0)).getBigUrl());
		final ImageView image = (ImageView) Robolectric.buildActivity(ImagePinchActivity.class, i).setup().get().findViewById(R.id.image);
		waitFor(() -> width(image) == 71);
	}

	@Test
	public void starredListLoadsOlderPostsAfterARefreshWithNoNewerOnes() throws Exception {
		register();
		double[] at = spot();
		// Eleven starred posts: one more than the first page of 10.
		for (int i = 0; i < 11; i++)
			WebServiceClient.doPost("http://photoapp.example/api/posts/" + upload(at, "s" + i, 30, false) + "/starpin",
					new HashMap<String, String>());
		StarpinListActivity starred = Robolectric.buildActivity(StarpinListActivity.class).setup().get();
		final ListView rows = (ListView) starred.findViewById(R.id.listview);
		waitFor(() -> rows.getAdapter().getCount() == 10);
		final View refresh = starred.findViewById(R.id.header_btn_refresh);
		refresh.performClick();
		// The refresh button's animation is cleared when the refresh ends, which finds no newer
		// posts.
		waitFor(() -> refresh.getAnimation() == null);
		// Scrolling to the end after such a refresh must still load the eleventh, older post.
		rows.setSelection(9);
		waitFor(() -> rows.getAdapter().getCount() == 11);
	}

	// ---- helpers

	/** Whether the app's client logged a request to a URL that starts so. */
	private static boolean requested(String url) {
		// The app's client logs each request under this tag with a "REQUEST: " prefix; the match
		// is a prefix match on the URL.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Starpin-DEV"))
			if (item.msg.startsWith("REQUEST: " + url))
				return true;
		return false;
	}

	/** A new user through users/register; the answer signs the app in as that user. */
	private static String register() throws Exception {
		// As in registration elsewhere: a random nickname keeps the user new on the shared
		// backend, and the id comes back as a string from preferences.
		String name = "u" + UUID.randomUUID().toString().substring(0, 8);
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("email", name + "@mail.example");
		form.put("nickname", name);
		form.put("password", "5f933566e6a228758725650790720349");
		byte[] answer = WebServiceClient.doPost("http://api.service.example/api/users/register", form);
		assertTrue(new JSonParser().getLoginResponse(new ByteArrayInputStream(answer)));
		return PreferencesUtil.getString(PreferencesUtil.USER_ID);
	}

	/** A place of each test's own, far from the other tests' posts. */
	private static double[] spot() {
		// Latitude in [-60, 60) and longitude in [-170, 170) in steps of 0.001; for example
		// nextInt 61234 gives latitude -60 + 61.234 = 1.234.
		return new double[] { -60 + RANDOM.nextInt(120000) / 1000.0, -170 + RANDOM.nextInt(340000) / 1000.0 };
	}

	/** The fields SharePostActivity hands to sendPost for a new place. */
	private static HashMap<String, String> params(double[] at, String title, boolean video) {
		// The place name is built from the latitude, so each spot gets its own place.
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("lat", String.valueOf(at[0]));
		p.put("lon", String.valueOf(at[1]));
		p.put("place_name", "Place " + at[0]);
		p.put("title", title);
		// media_type "1" marks a video post, "0" a photo.
		p.put("media_type", video ? "1" : "0");
		return p;
	}

	/** POST posts multipart as sendPost sends it; the new post's id. */
	private static String upload(double[] at, String title, int width, boolean video) throws Exception {
		// A one-element array carries the answer out of the anonymous callback, whose captured
		// locals must be effectively final.
		final byte[][] answer = new byte[1][];
		WebServiceClient.IWebserviceCallback callback = new WebServiceClient.IWebserviceCallback() {
			public void onResponseReceived(byte[] response) {
				answer[0] = response;
			}

			// Any upload error fails the test as an AssertionError.
			public void onError(Exception e) {
				throw new AssertionError(e);
			}
		};
		// A video upload sends the mp4 and a JPEG picture together; a photo sends the JPEG alone.
		if (video)
			WebServiceClient.doPost(POSTS, params(at, title, true), mp4(), jpeg(width), callback);
		else
			WebServiceClient.doPost(POSTS, params(at, title, false), jpeg(width), callback);
		waitFor(() -> answer[0] != null);
		// The new post's id is read from data.post_id in the JSON answer.
		return new JSONObject(new String(answer[0], "UTF-8")).getJSONObject("data").getString("post_id");
	}

	/** What the camera tab hands to sendPost. */
	private static Intent sendIntent(double[] at, String title, String video) throws Exception {
		// The picture is always 30 pixels wide; video_url is added only when a video path is
		// given.
		Intent i = new Intent().putExtra("file_url", jpeg(30)).putExtra("params", params(at, title, video != null));
		return video == null ? i : i.putExtra("video_url", video);
	}

	/** A small JPEG; its width tells the pictures apart. */
	private static String jpeg(int width) throws Exception {
		// A random file name keeps each upload's picture separate in the cache dir.
		File f = new File(context().getCacheDir(), UUID.randomUUID() + ".jpg");
		FileOutputStream out = new FileOutputStream(f);
		// Height 20 and quality 95 stay fixed; only the width tells pictures apart once decoded.
		Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return f.getPath();
	}

	/**
	 * Writes a short fixed byte sequence to a new cache file, used as the video part of uploads.
	 */
	private static String mp4() throws Exception {
		File f = new File(context().getCacheDir(), UUID.randomUUID() + ".mp4");
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' });
		out.close();
		return f.getPath();
	}

	private static String get(String url) throws Exception {
		return new String(WebServiceClient.doGet(url), "UTF-8");
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static List<Post> parse(String answer) {
		// The double cast through a raw List lets the parser's result be used as a List<Post>,
		// unchecked at runtime.
		return (List<Post>) (List) new JSonParser().getInstagramPost(new ByteArrayInputStream(answer.getBytes()));
	}

	/** The Timeline tab, with the network provider on before its list asks for a fix. */
	private static ActivityController<TimelineActivityGroup> timeline(double[] at) {
		// The fix is given before setup() so the list's first request for a location is answered.
		giveFix(at[0], at[1]);
		return Robolectric.buildActivity(TimelineActivityGroup.class).setup();
	}

	/** The tab's root list; Android attached it to the group (Activity.mParent), which top hands over. */
	private static PostListActivity child(TimelineActivityGroup group) {
		PostListActivity list = (PostListActivity) top(group);
		// The child's mParent field must point at the group, proving it was started inside it.
		assertTrue(ReflectionHelpers.getField(list, "mParent") == group);
		return list;
	}

	private static boolean loading(PostListActivity list) {
		// The header progress bar is visible exactly while the list counts as loading.
		return list.findViewById(R.id.header_progressbar).getVisibility() == View.VISIBLE;
	}

	private static List<String> titles(PostListActivity list) {
		List<String> t = new ArrayList<String>();
		// Titles are read from the adapter's backing list, covering rows not on screen.
		for (Post p : list.adapter.getListAdapter())
			t.add(p.getTitle());
		return t;
	}

	/** A row as the adapter binds it. */
	private static View row(PostListActivity list, int position) {
		// Binds a new view with a null convertView, so it shows the adapter's current data but is
		// not the view on screen.
		return list.adapter.getView(position, null, list.listView);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void click(View parent, int id) {
		parent.findViewById(id).performClick();
		// Idling runs work the click posted to the main looper before the test checks its result.
		idle();
	}

	/** "more" on a row, then that item of its dialog. */
	private static void more(PostListActivity list, int position, int item) {
		click(row(list, position), R.id.list_view_factory_post_button_more);
		// The dialog's items are indexed: 0 share, 1 directions, 2 report or delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	private static Intent nextStarted() {
		// Idling first lets posted startActivity calls reach the application's record of started
		// intents.
		idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static Intent started(Class<?> activity) {
		Intent i = nextStarted();
		assertEquals(activity.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Taps a header button, then the item with that title in the ActionBarSherlock popup it shows. */
	private static void pick(View button, int title) {
		// The header button shows an ActionBarSherlock popup, whose item list sits somewhere
		// inside its content view.
		button.performClick();
		idle();
		ListView items = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
		ListAdapter adapter = items.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Items are matched by their title text, so changes to the menu's order do not affect
			// the choice.
			if (((MenuItem) adapter.getItem(i)).getTitle().toString().equals(context().getString(title))) {
				items.performItemClick(adapter.getView(i, null, items), i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		// Reached only when no item carries that title.
		throw new AssertionError("no popup item " + context().getString(title));
	}

	private static ListView listIn(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		// Depth-first search that returns the first ListView found; anything that is not a
		// ViewGroup ends its branch.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = listIn(((ViewGroup) v).getChildAt(i));
			if (l != null)
				return l;
		}
		// Null when the tree holds no ListView.
		return null;
	}

	private static int width(View parent, int id) {
		return width((ImageView) parent.findViewById(id));
	}

	/** The width of the picture a view shows; 0 while it loads. */
	private static int width(ImageView view) {
		// A placeholder is also a BitmapDrawable, so a worker task still attached to the view is
		// what marks the picture as loading.
		if (!(view.getDrawable() instanceof BitmapDrawable) || ImageManager.getBitmapWorkerTask(view) != null)
			return 0;
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
	}
}
