/*
 * Runs UserListActivity under Robolectric against the HTTP backend and checks what its lists show.
 * Each test registers accounts, makes follows or connections through direct WebServiceClient
 * posts, and opens the list with an Intent carrying TYPE, ID, URL and HEADER extras. The signed-in
 * account is shared state held in preferences, so every action runs as whoever signed in last, and
 * the order of signIn calls decides who follows whom. Loading is asynchronous, so the tests poll
 * with waitFor before reading rows back through the adapter.
 */
package com.talnomex.starpin;

import static com.talnomex.starpin.FindFriendsJobsTest.nick;
import static com.talnomex.starpin.FindFriendsJobsTest.register;
import static com.talnomex.starpin.FindFriendsJobsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The user lists: followers, following, invite/popular with section headers, search; paging, follow, profile. */
public class UserListJobsTest extends AppTest {

	/**
	 * Leaves this user signed in after reading the id that sign-in stored under USER_ID, so
	 * callers must sign in again before acting as someone else.
	 */
	private static String id(byte[] loginAnswer) {
		signIn(loginAnswer);
		return PreferencesUtil.getString("USER_ID");
	}

	/** The signed-in user follows (or unfollows) the user with this id. */
	private static void follow(String id) throws Exception {
		// Posts an empty field map, and the request runs as the account signed in last.
		WebServiceClient.doPost("http://api.service.example/api/users/" + id + "/follow", new HashMap<String, String>());
	}

	private static UserListActivity open(Intent i) {
		// setup() drives the activity through create, start and resume, but its rows may not have
		// arrived when this returns, so the tests poll with waitFor.
		return Robolectric.buildActivity(UserListActivity.class, i).setup().get();
	}

	/**
	 * In these tests TYPE 1 and 2 list the followers and the followed users of ID, 3 lists
	 * sections fetched from URL under HEADER, and 4 lists search results from URL; unused extras
	 * are passed as null.
	 */
	private static Intent list(int type, String id, String url, String header) {
		Intent i = new Intent(context(), UserListActivity.class);
		i.putExtra("TYPE", type);
		i.putExtra("ID", id);
		i.putExtra("URL", url);
		i.putExtra("HEADER", header);
		return i;
	}

	private static ListView listView(UserListActivity a) {
		return (ListView) a.findViewById(R.id.listview);
	}

	/** What each row shows (its nickname or section title), as the list draws it. */
	private static List<String> rows(UserListActivity a) {
		ListView lv = listView(a);
		ListAdapter ad = lv.getAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < ad.getCount(); i++) {
			// Builds a fresh row for each position with a null convertView, so the text comes from
			// the adapter's data and not from rows the ListView has laid out; section header rows
			// must carry the same nick TextView, or the lookup returns null.
			View row = ad.getView(i, null, lv);
			out.add(((TextView) row.findViewById(R.id.list_view_factory_user_textView_nick)).getText().toString());
		}
		return out;
	}

	private static boolean loaded(UserListActivity a) {
		// A visible refresh button is taken as the sign that a load has finished.
		return a.findViewById(R.id.header_btn_refresh).getVisibility() == View.VISIBLE;
	}

	@Test
	public void followersAndFollowingRefreshAndPageOlderAndNewer() throws Exception {
		String a = nick("a"), b = nick("b"), c = nick("c"), d = nick("d");
		byte[] la = register(a), lb = register(b), lc = register(c), ld = register(d);
		String ida = id(la), idb = id(lb), idc = id(lc), idd = id(ld);
		// Builds the graph: b and then c follow a, and a follows b and then c, so a's following
		// list reads c, b with the newest first.
		signIn(lb);
		follow(ida);
		signIn(lc);
		follow(ida);
		signIn(la);
		follow(idb);
		follow(idc);
		byte[] me = register(nick("me"));

		UserListActivity followers = open(list(1, ida, null, null));
		waitFor(() -> loaded(followers) && rows(followers).size() == 2);
		assertEquals(List.of(b, c), rows(followers));
		// A refresh must replace the rows rather than append them, so the count stays at two.
		followers.findViewById(R.id.header_btn_refresh).performClick(); // refresh shows each row once
		waitFor(() -> loaded(followers));
		assertEquals(List.of(b, c), rows(followers));
		assertEquals(context().getString(R.string.user_list_header_followers),
				((Button) followers.findViewById(R.id.header_btn_logo)).getText().toString());
		UserListActivity following = open(list(2, ida, null, null));
		waitFor(() -> rows(following).size() == 2);
		assertEquals(List.of(c, b), rows(following)); // newest follow first

		// d follows a and a follows d: the next older follower, the next newer followed
		signIn(ld);
		follow(ida);
		signIn(la);
		follow(idd);
		// Pages as a third account, so the lists of a are read by someone who is neither a nor d.
		signIn(me);
		// DOWN adds rows after the last one and UP adds them above the first, so d ends the
		// followers list and heads the following list.
		followers.loadData(UserListActivity.DOWN);
		waitFor(() -> rows(followers).size() == 3);
		assertEquals(List.of(b, c, d), rows(followers));
		following.loadData(UserListActivity.UP);
		waitFor(() -> rows(following).size() == 3);
		assertEquals(List.of(d, c, b), rows(following));
		// nothing older, nothing newer: empty pages leave the lists as they are
		followers.loadData(UserListActivity.DOWN);
		following.loadData(UserListActivity.UP);
		// Waits until both refresh buttons are back, meaning both empty pages have returned,
		// before checking that nothing changed.
		waitFor(() -> loaded(followers) && loaded(following));
		assertEquals(List.of(b, c, d), rows(followers));
		assertEquals(List.of(d, c, b), rows(following));
	}

	@Test
	public void popularListFromSettingsShowsEachUserOnceUnderOneHeader() throws Exception {
		register(nick("p"));
		register(nick("me"));
		String header = context().getString(R.string.popular_users_header);
		// the URL SettingsActivity's popular button passes
		UserListActivity popular = open(list(3, null, "http://api.example/api/users/invite/popular", header));
		// More than one row means at least one user has arrived below the header.
		waitFor(() -> loaded(popular) && rows(popular).size() > 1);
		List<String> rows = rows(popular);
		assertEquals(header, rows.get(0));
		assertEquals(1, Collections.frequency(rows, header));
		// A set of the rows is as large as the list only when no nickname or header appears twice.
		assertEquals(rows.size(), new java.util.HashSet<String>(rows).size());
		popular.findViewById(R.id.header_btn_refresh).performClick(); // refresh shows each row once
		waitFor(() -> loaded(popular));
		// The same rows in the same order after a refresh show that reloading does not duplicate
		// the sections.
		assertEquals(rows, rows(popular));
	}

	@Test
	public void inviteListShowsFriendsAndPopularUnderTheirHeaders() throws Exception {
		String friend = nick("f");
		register(friend);
		HashMap<String, String> token = new HashMap<String, String>();
		token.put("token", "fb-token-" + friend);
		// Connects a Facebook token built from the friend's nick before me is registered, so the
		// invite list can find the friend among the Facebook friends.
		WebServiceClient.doPost("http://api.service.example/api/users/connect/facebook", token);
		register(nick("me"));
		String fb = context().getString(R.string.facebook_friends), popular = context().getString(R.string.popular_users_header);
		UserListActivity invite = open(list(3, null, "http://social-app.example/api/users/invite/facebook", fb));
		waitFor(() -> rows(invite).contains(fb));
		List<String> rows = rows(invite);
		assertEquals(fb, rows.get(0));
		// If the popular header were missing, p would be -1 and subList(1, -1) would throw,
		// failing the test; otherwise the friend must appear in both sections.
		int p = rows.indexOf(popular);
		assertTrue(rows.subList(1, p).contains(friend));
		assertTrue(rows.subList(p + 1, rows.size()).contains(friend));
	}

	@Test
	public void rowFollowButtonTogglesOnTheServerAndRowOpensProfile() throws Exception {
		String other = nick("o");
		String ido = id(register(other));
		String me = id(register(nick("me")));
		// The search text is the other user's unique nick, so exactly one row is expected.
		UserListActivity search = open(list(4, null, "http://social-app.example/api/users/search?text=" + other, "x"));
		ListView lv = listView(search);
		waitFor(() -> lv.getAdapter().getCount() == 1);
		Button follow = (Button) lv.getAdapter().getView(0, null, lv).findViewById(R.id.list_view_factory_user_follow_btn);
		assertEquals(context().getString(R.string.btn_follow), follow.getText().toString());
		follow.performClick();
		// A newly built row shows Following, so the toggle changed the adapter's data and not only
		// the clicked button.
		Button again = (Button) lv.getAdapter().getView(0, null, lv).findViewById(R.id.list_view_factory_user_follow_btn);
		assertEquals(context().getString(R.string.btn_following), again.getText().toString());
		String followers = "http://api.service.example/api/users/" + ido + "/followers";
		// Polls the server's followers JSON for an "id" entry equal to me, which confirms the
		// follow reached the backend; the second click must remove it.
		waitFor(() -> get(followers).contains("\"id\":\"" + me + "\""));
		again.performClick();
		waitFor(() -> !get(followers).contains("\"id\":\"" + me + "\""));

		// Clicking the nick opens ProfileActivity with that row's user id in the ID extra.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.list_view_factory_user_textView_nick).performClick();
		Intent profile = shadowOf(search).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(ido, profile.getStringExtra("ID"));
	}

	private static String get(String url) {
		try {
			// Decodes the body as UTF-8 and rethrows any failure unchecked, so callers and polling
			// lambdas need no try block.
			return new String(WebServiceClient.doGet(url), "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void emptyFollowersInProfileTabShowNoFriendsDialog() throws Exception {
		register(nick("me"));
		ProfileActivityGroup group = Robolectric.buildActivity(ProfileActivityGroup.class).setup().get();
		ProfileActivity profile = (ProfileActivity) top(group);
		View followersBtn = profile.findViewById(R.id.profile_button_followers);
		// The followers button only gets its listener once the profile has loaded, so an earlier
		// click would do nothing.
		waitFor(() -> followersBtn.hasOnClickListeners());
		followersBtn.performClick();
		// Reading the group's top activity again after the click expects the followers list to
		// have replaced the profile.
		UserListActivity followers = (UserListActivity) top(group);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
		WarningDialog d = (WarningDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(context().getString(R.string.no_friends),
				((TextView) d.findViewById(R.id.warning_dialog_title)).getText().toString());
		// A new account has no followers, so the warning dialog appears and the list stays empty.
		assertEquals(0, listView(followers).getAdapter().getCount());
	}
}
