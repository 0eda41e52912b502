/*
 * Drives the app's HTTP client and JSON parser against the backend server. One test runs a full
 * exchange between two fresh accounts, and two tests cover error paths. Each request acts as
 * whoever USER_ID and USER_TOKEN name in PreferencesUtil. getLoginResponse stores those values on
 * register or login, and actAs swaps them, so the order of calls decides which user acts. Random
 * six-character tags keep names, titles and comments apart across runs against the same server.
 */
package com.talnomex.starpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.jalvito.data.Comment;
import com.jalvito.data.Notification;
import com.jalvito.data.Post;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WebServiceClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The app's own client (WebServiceClient, JSonParser) against the backend stand-in: one user's day. */
public class BackendFlowTest extends AppTest {

	private final JSonParser parser = new JSonParser();

	/**
	 * Pairs consecutive arguments as key then value. An odd count throws
	 * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its later value.
	 */
	private static Map<String, String> form(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	/**
	 * The password sent is the md5 of a fixed secret. The returned array is {user id, token,
	 * email}, read back from preferences after a successful parse, so it describes the account
	 * just registered.
	 */
	private String[] register(String name) throws Exception {
		String email = name + "@mail.example";
		byte[] r = WebServiceClient.doPost("http://api.service.example/api/users/register",
				form("email", email, "nickname", name, "password", Util.md5("secret")));
		assertTrue(parser.getLoginResponse(new ByteArrayInputStream(r)));
		return new String[] { PreferencesUtil.getString("USER_ID"), PreferencesUtil.getString("USER_TOKEN"), email };
	}

	private static void actAs(String[] user) {
		PreferencesUtil.putString("USER_ID", user[0]);
		PreferencesUtil.putString("USER_TOKEN", user[1]);
	}

	@Test
	public void registerPostCommentStarFollowAndNotifications() throws Exception {
		String tag = UUID.randomUUID().toString().substring(0, 6);
		String[] author = register("author" + tag);
		String[] fan = register("fan" + tag);

		// Logging in as the author after both registrations checks that login moves USER_ID from
		// the fan's id back to the author's.
		byte[] login = WebServiceClient.doPost("https://api.localsocial.example/api/users/login",
				form("email", author[2], "password", Util.md5("secret")));
		assertTrue(parser.getLoginResponse(new ByteArrayInputStream(login)));
		assertEquals(author[0], PreferencesUtil.getString("USER_ID"));

		File photo = new File(context().getCacheDir(), "photo.jpg");
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The callback form of doPost runs asynchronously. onError stores an empty array so that
		// waitFor still ends, and isValid then fails the test instead of letting it time out.
		final AtomicReference<byte[]> sent = new AtomicReference<byte[]>();
		WebServiceClient.doPost("http://service.example/api/posts", form("lat", "52.4", "lon", "16.9", "place_name",
				"Market " + tag, "title", "Hello " + tag, "media_type", "0"), photo.getAbsolutePath(),
				new WebServiceClient.IWebserviceCallback() {
					public void onResponseReceived(byte[] body) { sent.set(body); }
					public void onError(Exception e) { sent.set(new byte[0]); }
				});
		waitFor(() -> sent.get() != null);
		assertTrue(parser.isValid(sent.get()));

		actAs(fan);
		// The fan searches 0.001 degrees of latitude from the post (about 111 m) with distance
		// 1000, and the new post is expected first in the answer.
		byte[] nearby = WebServiceClient.doGet("http://service.example/api/posts?lat=52.401&lon=16.9&distance=1000&source=0&limit=10");
		@SuppressWarnings({ "unchecked", "rawtypes" })
		List<Post> posts = (List<Post>) (List) parser.getInstagramPost(new ByteArrayInputStream(nearby));
		assertEquals("Hello " + tag, posts.get(0).getTitle());
		String postId = posts.get(0).getId();

		List<Comment> comments = parser.getComment(WebServiceClient.doPost(
				"http://app.example/api/posts/" + postId + "/comments", form("body", "Nice " + tag)));
		// Only the last comment is checked, because the response may also carry the post's earlier
		// comments.
		assertEquals("Nice " + tag, comments.get(comments.size() - 1).getBody());
		assertTrue(parser.getHasPin(WebServiceClient.doPost("http://photoapp.example/api/posts/" + postId + "/starpin", form())));
		assertTrue(parser.isValid(WebServiceClient.doPost("http://app.example/api/users/" + author[0] + "/follow", form())));

		actAs(author);
		List<Notification> notes = parser.getNotificationList(WebServiceClient.doGet(
				"https://service.example/api/users/" + author[0] + "/notifications?limit=30&page=0"));
		// The count of three covers the fan's comment, star and follow, each credited to the fan's
		// id. Any other action on the author's account would change this count.
		assertEquals(3, notes.size());
		for (Notification n : notes)
			assertEquals(fan[0], n.getUserId());
	}

	@Test
	public void uploadWithoutAFileReportsItsErrorOnce() throws Exception {
		// A one-element array lets the anonymous callback count both outcomes: each error or
		// response adds one.
		final int[] calls = new int[1];
		WebServiceClient.IWebserviceCallback count = new WebServiceClient.IWebserviceCallback() {
			public void onResponseReceived(byte[] body) { calls[0]++; }
			public void onError(Exception e) { calls[0]++; }
		};
		WebServiceClient.doPost("http://service.example/api/posts", form("title", "none"), null, count);
		WebServiceClient.doPost("http://service.example/api/posts", form("title", "none"), null, count, true, null);
		final AtomicReference<byte[]> after = new AtomicReference<byte[]>(); // requests run one after another
		WebServiceClient.doGet("http://service.example/api/posts?lat=1&lon=1&distance=1&limit=1", new WebServiceClient.IWebserviceCallback() {
			public void onResponseReceived(byte[] body) { after.set(body); }
			public void onError(Exception e) { after.set(new byte[0]); }
		});
		// Because requests run in order, the GET's answer arriving means both uploads without a
		// file have finished. A count of 2 therefore means exactly one callback each, with none
		// missing and none repeated.
		waitFor(() -> after.get() != null);
		assertEquals(2, calls[0]);
	}

	@Test
	public void wrongPasswordGivesTheErrorThatTheAppToasts() throws Exception {
		String[] user = register("wrong" + UUID.randomUUID().toString().substring(0, 6));
		byte[] r = WebServiceClient.doPost("https://api.localsocial.example/api/users/login",
				form("email", user[2], "password", Util.md5("not it")));
		// The parser rejects the error answer. idle then runs what the failed parse posted to the
		// main looper, and the latest toast must be non-empty.
		assertFalse(parser.isValid(r));
		idle();
		assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
	}
}
