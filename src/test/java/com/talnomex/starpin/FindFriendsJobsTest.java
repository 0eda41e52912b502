/*
 * Drives the find-friends and Instagram-connect screens under Robolectric against a live server,
 * checking which screen each click starts and what state it leaves behind. Each test first
 * registers a fresh user and signs in with the login answer. For provider logins, runForResult
 * builds the login screen from the intent the caller started, playProvider walks its page to the
 * provider's redirect, and deliver hands the finished result back to the caller. Results are read
 * back from stored preference tokens and share flags and from the signed-in user's social_ids on
 * the server.
 */
package com.talnomex.starpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.jalvito.facebook.SessionEvents;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WebServiceClient;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Finding friends: search, the Facebook/Twitter/Foursquare connects, invites; the Instagram connect. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FindFriendsJobsTest extends AppTest {

	/** Registers a user through the app's register call and signs in as them; returns the login answer. */
	static byte[] register(String nick) throws Exception {
		// Each nickname comes from nick, so the email built from it is fresh on every run and the
		// register call does not collide with earlier users.
		Map<String, String> p = new HashMap<String, String>();
		p.put("email", nick + "@mail.example");
		p.put("nickname", nick);
		p.put("password", "pw");
		byte[] answer = WebServiceClient.doPost("http://api.service.example/api/users/register", p);
		signIn(answer);
		return answer;
	}

	static void signIn(byte[] loginAnswer) {
		// The test fails right here if the answer is not a good login response, rather than later
		// on an unrelated screen.
		assertTrue(new JSonParser().getLoginResponse(new ByteArrayInputStream(loginAnswer)));
	}

	static String nick(String prefix) {
		// Eight characters of a random UUID are hex digits, so nick("me") gives ten characters
		// such as "me" followed by eight hex digits.
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	/** The signed-in user's social_ids as the server holds them. */
	private static JSONObject socialIds() throws Exception {
		// The user is looked up by the stored USER_ID. getJSONObject throws if data or social_ids
		// is missing, which also fails the test.
		byte[] me = WebServiceClient.doGet("http://api.service.example/api/users/" + PreferencesUtil.getString("USER_ID"));
		return new JSONObject(new String(me, "UTF-8")).getJSONObject("data").getJSONObject("social_ids");
	}

	private static FindFriendsActivity findFriends() {
		return Robolectric.buildActivity(FindFriendsActivity.class, new Intent(context(), FindFriendsActivity.class)).setup().get();
	}

	private static Intent nextStarted(Activity a) {
		// getNextStartedActivity removes the intent it returns, so successive calls walk the
		// started screens in order. The waitFor checks use peekNextStartedActivity, which leaves
		// the intent in place for this call.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started", i);
		return i;
	}

	/** Plays the provider: follows the page the WebView was told to load to its redirect and hands that to the client. */
	private static void playProvider(SocialsActivity login) throws Exception {
		// Expects the login screen's content view to hold the WebView as its first child.
		WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		// Redirects are switched off so the provider's 302 Location, the callback URL, can be read
		// instead of followed.
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		String redirect = c.getHeaderField("Location");
		c.disconnect();
		// Passing the redirect to the screen's own WebViewClient is what should make it finish
		// with a result; deliver then asserts that it is finishing.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
	}

	/** The intent the caller started for a result, run as its own screen. */
	private static <T extends Activity> T runForResult(Activity caller, Class<T> cls) {
		Intent started = nextStarted(caller);
		// The screen is built from the very intent the caller started, so the extras the caller
		// set reach it unchanged.
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	/** Hands the finished screen's result back to the caller, as the host would. */
	private static void deliver(Activity caller, Activity finished) {
		assertTrue(finished.isFinishing());
		// The caller gets the finished screen's intent, result code and result data, which reach
		// its onActivityResult as if the host had returned them.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	private static void assertFriendList(Intent list, String net, int header) {
		assertEquals(UserListActivity.class.getName(), list.getComponent().getClassName());
		// TYPE 3 marks a friend list from a connected network; the search list uses TYPE 4.
		assertEquals(3, list.getIntExtra("TYPE", 0));
		assertEquals("http://social-app.example/api/users/invite/" + net, list.getStringExtra("URL"));
		assertEquals(context().getString(header), list.getStringExtra("HEADER"));
	}

	@Test
	public void searchOpensTheMatchingUsers() throws Exception {
		String target = nick("ffsearch");
		// The target is registered first and "me" second, so the search runs as a different user
		// from the one it looks for.
		register(target);
		register(nick("me"));
		FindFriendsActivity ff = findFriends();
		EditText search = (EditText) ff.findViewById(R.id.places_edittext);
		search.setText(target);
		// the user touches the search icon's centre at the right end of the field
		touch(search, search.getWidth() - search.getPaddingRight() - search.getCompoundDrawables()[2].getBounds().width() / 2f,
				search.getHeight() / 2f);
		// The touch point is width minus right padding minus half the icon width; with width 400,
		// padding 10 and a 40-wide icon that is x = 370, the icon's centre.
		Intent list = nextStarted(ff);
		assertEquals(4, list.getIntExtra("TYPE", 0));
		assertEquals("http://social-app.example/api/users/search?text=" + target, list.getStringExtra("URL"));

		UserListActivity ul = Robolectric.buildActivity(UserListActivity.class, list).setup().get();
		android.widget.ListView lv = (android.widget.ListView) ul.findViewById(R.id.listview);
		// The nickname is unique, so exactly one match is expected once the list loads.
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals(target, ((com.jalvito.data.User) lv.getAdapter().getItem(0)).getUsername());
	}

	@Test
	public void enterKeyOpensTheSearchListOnce() throws Exception {
		register(nick("me"));
		FindFriendsActivity ff = findFriends();
		EditText search = (EditText) ff.findViewById(R.id.places_edittext);
		search.setText("abc");
		search.requestFocus();
		// Enter down and up: a hardware key, or what TextView sends after an IME action its listener left alone
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(4, nextStarted(ff).getIntExtra("TYPE", 0));
		// Down and up together must start the list once; a second queued start would make this
		// null check fail.
		assertNull(shadowOf(ff).getNextStartedActivity());
	}

	@Test
	public void facebookConnectsThenOpensFriends() throws Exception {
		register(nick("me"));
		FindFriendsActivity ff = findFriends();
		ff.findViewById(R.id.find_friends_facebook).performClick();
		// The Facebook connect finishes asynchronously, so the test waits for the started list
		// before reading it.
		waitFor(() -> shadowOf(ff).peekNextStartedActivity() != null);
		assertFriendList(nextStarted(ff), "facebook", R.string.facebook_friends);
		String token = PreferencesUtil.getString("FACEBOOK_TOKEN");
		assertTrue(token.startsWith("fb-"));
		// A connect stores a token with the "fb-" prefix and sets the share flag to 1.
		assertEquals(1, PreferencesUtil.getInt("FACEBOOK_SHARE"));
		assertFalse(socialIds().getString("facebook_id").isEmpty());
	}

	@Test
	public void twitterConnectsThroughOAuthThenOpensFriends() throws Exception {
		register(nick("me"));
		FindFriendsActivity ff = findFriends();
		ff.findViewById(R.id.find_friends_twitter).performClick();
		// The Twitter click starts PrepareRequestTokenActivity for a result, and the test waits
		// until it finishes with RESULT_OK.
		PrepareRequestTokenActivity oauth = runForResult(ff, PrepareRequestTokenActivity.class);
		waitFor(() -> oauth.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
		deliver(ff, oauth);
		waitFor(() -> shadowOf(ff).peekNextStartedActivity() != null);
		assertFriendList(nextStarted(ff), "twitter", R.string.twitter_friends);
		String token = android.preference.PreferenceManager.getDefaultSharedPreferences(context()).getString("oauth_token", "");
		assertFalse(token.isEmpty());
		// The OAuth token left in the default shared preferences must be copied to TWITTER_TOKEN.
		assertEquals(token, PreferencesUtil.getString("TWITTER_TOKEN"));
		assertFalse(socialIds().getString("twitter_id").isEmpty());
	}

	@Test
	public void foursquareConnectsThroughItsLoginPageThenOpensFriends() throws Exception {
		register(nick("me"));
		FindFriendsActivity ff = findFriends();
		ff.findViewById(R.id.find_friends_foursquare).performClick();
		FoursquareLoginActivity login = runForResult(ff, FoursquareLoginActivity.class);
		playProvider(login);
		deliver(ff, login);
		waitFor(() -> shadowOf(ff).peekNextStartedActivity() != null);
		assertFriendList(nextStarted(ff), "foursquare", R.string.foursquare_friends);
		// The token_id a login returns carries an "access_token=" form (see the offline test), and
		// the stored token must not keep it.
		assertFalse(PreferencesUtil.getString("FOURSQUARE_TOKEN").contains("access_token"));
		assertEquals(1, PreferencesUtil.getInt("FOURSQUARE_SHARE"));
		assertFalse(socialIds().getString("foursquare_id").isEmpty());
	}

	/** The progress dialog the call shows, once it is closed. */
	private static void progressClosed(Runnable call) {
		call.run();
		// The latest dialog is taken right after the call, before waiting, so a dialog opened
		// later cannot take its place.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		waitFor(() -> !progress.isShowing());
	}

	@Test
	public void offlineConnectsCloseTheirProgressAndConnectNothing() throws Exception {
		register(nick("me"));
		// The static listener count is taken before the screen exists and compared after it is
		// destroyed, so a listener the screen registered and never removed would show up as a
		// mismatch.
		List<?> listeners = ReflectionHelpers.getStaticField(SessionEvents.class, "authListeners");
		int before = listeners.size();
		ActivityController<FindFriendsActivity> c = Robolectric.buildActivity(FindFriendsActivity.class).setup();
		FindFriendsActivity ff = c.get();
		// With no active network every connect request fails.
		shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// Facebook authorizes at once; its connect request fails
		ff.findViewById(R.id.find_friends_facebook).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
		// A stored OAuth pair makes the Twitter click connect straight away, as in
		// storedTokensOpenFriendListsWithoutConnecting, so the failing request is reached without
		// the OAuth screen.
		android.preference.PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("oauth_token", "t")
				.putString("oauth_token_secret", "s").commit();
		progressClosed(() -> ff.findViewById(R.id.find_friends_twitter).performClick());
		// Request code 66 with a token_id stands in for the Foursquare login result. After the
		// failed connect FOURSQUARE_TOKEN must stay empty.
		progressClosed(() -> ff.onActivityResult(66, Activity.RESULT_OK, new Intent().putExtra("token_id", "access_token=fsq")));
		assertEquals("", PreferencesUtil.getString("FOURSQUARE_TOKEN"));
		assertNull(shadowOf(ff).getNextStartedActivity());
		c.destroy(); // its Facebook listener goes with it
		assertEquals(before, listeners.size());

		ConnectToInstagramActivity ci = Robolectric.buildActivity(ConnectToInstagramActivity.class).setup().get();
		// The same request code feeds the Instagram screen a login result. Offline, no token may
		// be saved.
		progressClosed(() -> ci.onActivityResult(66, Activity.RESULT_OK, new Intent().putExtra("token_id", "access_token=ig")));
		assertEquals("", PreferencesUtil.getString("INSTAGRAM_TOKEN"));
		PreferencesUtil.putString("INSTAGRAM_TOKEN", "ig");
		// With a token stored, the click disconnects; the failed request must leave the token as
		// it was.
		progressClosed(() -> ci.findViewById(R.id.settings_instagram_connect).performClick());
		assertEquals("ig", PreferencesUtil.getString("INSTAGRAM_TOKEN"));
		assertNull(shadowOf(ci).getNextStartedActivity());
	}

	@Test
	public void inviteButtonsSendTheirShareIntents() throws Exception {
		register(nick("me"));
		// Three fake targets for text/plain ACTION_SEND are registered; button k must send its
		// share intent to the component of app k.
		String[][] apps = { { "com.facebook.katana", "com.facebook.katana.ShareActivity" },
				{ "com.google.android.gm", "com.google.android.gm.ComposeActivityGmail" },
				{ "com.android.mms", "com.android.mms.ui.ComposeMessageActivity" } };
		for (String[] app : apps) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = app[0];
			info.activityInfo.name = app[1];
			info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
			info.activityInfo.applicationInfo.packageName = app[0];
			shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
		}
		FindFriendsActivity ff = findFriends();
		int[] buttons = { R.id.find_friends_facebook_invite, R.id.find_friends_email_invite, R.id.find_friends_sms_invite };
		for (int k = 0; k < 3; k++) {
			ff.findViewById(buttons[k]).performClick();
			Intent share = nextStarted(ff);
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertEquals(new ComponentName(apps[k][0], apps[k][1]), share.getComponent());
			// The Facebook invite sends only the site address as its text; email and SMS send the
			// invite body with the invite title as subject.
			assertEquals(k == 0 ? "www.social-app.example" : context().getString(R.string.invite_body),
					share.getStringExtra(Intent.EXTRA_TEXT));
			if (k > 0)
				assertEquals(context().getString(R.string.invite_title), share.getStringExtra(Intent.EXTRA_SUBJECT));
		}
	}

	@Test
	public void storedTokensOpenFriendListsWithoutConnecting() throws Exception {
		register(nick("me"));
		// With all three tokens stored, each click opens its list at once, with no connect and no
		// waiting.
		PreferencesUtil.putString("FACEBOOK_TOKEN", "fbtok");
		PreferencesUtil.putString("TWITTER_TOKEN", "twtok");
		PreferencesUtil.putString("FOURSQUARE_TOKEN", "fsqtok");
		FindFriendsActivity ff = findFriends();
		ff.findViewById(R.id.find_friends_facebook).performClick();
		assertFriendList(nextStarted(ff), "facebook", R.string.facebook_friends);
		ff.findViewById(R.id.find_friends_twitter).performClick();
		assertFriendList(nextStarted(ff), "twitter", R.string.twitter_friends);
		ff.findViewById(R.id.find_friends_foursquare).performClick();
		assertFriendList(nextStarted(ff), "foursquare", R.string.foursquare_friends);

		// Twitter already authorized on this device (OAuth pair stored) but not connected: connects at once
		PreferencesUtil.putString("TWITTER_TOKEN", "");
		android.preference.PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("oauth_token", "tok1")
				.putString("oauth_token_secret", "sec1").commit();
		ff.findViewById(R.id.find_friends_twitter).performClick();
		waitFor(() -> shadowOf(ff).peekNextStartedActivity() != null);
		assertFriendList(nextStarted(ff), "twitter", R.string.twitter_friends);
		assertEquals("tok1", PreferencesUtil.getString("TWITTER_TOKEN"));
		assertFalse(socialIds().getString("twitter_id").isEmpty());
	}

	@Test
	public void afterLoginTheSendButtonGoesOnToInstagramConnect() throws Exception {
		register(nick("me"));
		// LOGIN 1 puts the screen in after-login mode: back is hidden and the refresh button goes
		// on to the Instagram connect and finishes.
		Intent i = new Intent(context(), FindFriendsActivity.class).putExtra("LOGIN", 1);
		FindFriendsActivity ff = Robolectric.buildActivity(FindFriendsActivity.class, i).setup().get();
		assertEquals(View.GONE, ff.findViewById(R.id.header_btn_back).getVisibility());
		ff.findViewById(R.id.header_btn_refresh).performClick();
		Intent next = nextStarted(ff);
		assertEquals(ConnectToInstagramActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("LOGIN", -1));
		assertTrue(ff.isFinishing());
	}

	@Test
	public void instagramConnectsThroughItsLoginPageThenGoesToMain() throws Exception {
		register(nick("me"));
		Intent i = new Intent(context(), ConnectToInstagramActivity.class).putExtra("LOGIN", 1);
		ConnectToInstagramActivity ci = Robolectric.buildActivity(ConnectToInstagramActivity.class, i).setup().get();
		ci.findViewById(R.id.settings_instagram_connect).performClick();
		// The connect click starts InstagramLoginActivity for a result, handled like the
		// Foursquare login.
		InstagramLoginActivity login = runForResult(ci, InstagramLoginActivity.class);
		playProvider(login);
		deliver(ci, login);
		waitFor(() -> shadowOf(ci).peekNextStartedActivity() != null);
		Intent main = nextStarted(ci);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(1, main.getIntExtra("LOGIN", -1));
		assertTrue(ci.isFinishing());
		String token = PreferencesUtil.getString("INSTAGRAM_TOKEN");
		// The saved token must be non-empty and free of the "access_token" form, and the share
		// flag set to 1.
		assertFalse(token.isEmpty() || token.contains("access_token"));
		assertEquals(1, PreferencesUtil.getInt("INSTAGRAM_SHARE"));
		assertFalse(socialIds().getString("instagram_id").isEmpty());

		// connected: the screen does not stay, it goes on to Main
		ConnectToInstagramActivity again = Robolectric.buildActivity(ConnectToInstagramActivity.class, i).setup().get();
		// With a token now stored, a fresh screen built from the same intent goes straight to Main
		// and finishes.
		assertEquals(MainActivity.class.getName(), nextStarted(again).getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void instagramDisconnectClearsTheToken() throws Exception {
		register(nick("me"));
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("token", "igtok");
		// The user is connected on the server first, so the later click acts on an existing
		// connection.
		WebServiceClient.doPost("https://starpin.example/api/users/connect/instagram", p);
		Intent i = new Intent(context(), ConnectToInstagramActivity.class).putExtra("LOGIN", 1);
		ConnectToInstagramActivity ci = Robolectric.buildActivity(ConnectToInstagramActivity.class, i).setup().get();
		// the token of a connect made while the screen is open (stored before its POST)
		PreferencesUtil.putString("INSTAGRAM_TOKEN", "igtok");
		// A stored token turns the click into a disconnect. The test waits until the token is
		// cleared, then expects the share flag reset to 0 and an empty instagram_id.
		ci.findViewById(R.id.settings_instagram_connect).performClick();
		waitFor(() -> PreferencesUtil.getString("INSTAGRAM_TOKEN").isEmpty());
		assertEquals(0, PreferencesUtil.getInt("INSTAGRAM_SHARE"));
		assertTrue(socialIds().getString("instagram_id").isEmpty());
	}
}
