/*
 * Robolectric end-to-end tests for the notifications, profile, settings and edit-profile screens,
 * run against a backend reached through the app's own WebServiceClient. Each test first builds its
 * data with the helpers. user registers an account, multipart, photo and avatar upload JPEGs, and
 * post and json send calls and read the results back. Each test then builds an activity group,
 * waits for asynchronous loads, and checks views, launched intents and the server's stored state.
 * All helpers share one identity, PreferencesUtil's USER_ID and USER_TOKEN, and every helper call
 * switches it, so a test must call as() for the viewing user last, just before it builds a screen.
 * After each test, the AsyncTask serial queue is drained.
 */
package com.talnomex.starpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvito.adapter.NotificationAdapter;
import com.jalvito.adapter.PostGridAdapter;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WebServiceClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Notifications, profiles, settings and profile editing (issue 10), on data made through the app's own HTTP calls.
 * Native graphics: pictures are real JPEGs, checked by colour.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest extends AppTest {

	/**
	 * Base of the user resource URLs; a user id is appended, sometimes followed by an action such
	 * as "/follow".
	 */
	private static final String USERS = "http://api.photos.example/api/users/";

	@Test
	public void notificationsListTextsAndImagesRefreshAndOpenProfileOrPost() throws Exception {
		// b acts and a receives: b follows a, stars a's photo and comments on it, so a gets
		// exactly three notifications.
		String[] b = user("nb");
		avatar(b, Color.RED);
		String[] a = user("na");
		post(b, USERS + a[0] + "/follow", map());
		String pid = photo(a, Color.BLUE);
		post(b, "http://photoapp.example/api/posts/" + pid + "/starpin", map());
		post(b, "http://app.example/api/posts/" + pid + "/comments", map("body", "nice"));
		// post() left b's identity in the preferences, and the screens load as whoever is stored
		// there, so a is set again.
		as(a);

		NotificationsActivityGroup g = Robolectric.buildActivity(NotificationsActivityGroup.class).setup().get();
		Activity n = top(g);
		final ListView list = (ListView) n.findViewById(R.id.listview);
		// The adapter is set only once the notifications have loaded, so the test polls for it.
		waitFor(() -> list.getAdapter() instanceof NotificationAdapter);
		NotificationAdapter ad = (NotificationAdapter) list.getAdapter();
		assertEquals(3, ad.getCount());
		// The newest notification comes first: the comment, made last, is at position 0, and the
		// follow, made first, is at position 2.
		View comment = ad.getView(0, null, list), star = ad.getView(1, null, list), follow = ad.getView(2, null, list);
		int body = R.id.list_view_factory_notification_textView, thumb = R.id.list_view_factory_notification_post_thumb;
		assertEquals(b[2] + " commented on your photo: nice", text(comment.findViewById(body)));
		assertEquals(b[2] + " starred your photo", text(star.findViewById(body)));
		assertEquals(b[2] + " started following you", text(follow.findViewById(body)));
		// A follow has no post, so its row hides the post thumbnail.
		assertEquals(View.GONE, follow.findViewById(thumb).getVisibility());
		// The red avatar uploaded for b earlier must load into the actor's avatar slot.
		waitForColor((ImageView) follow.findViewById(R.id.list_view_factory_notification_avatar), Color.RED);
		waitForColor((ImageView) star.findViewById(thumb), Color.BLUE);

		// Posting as b switches the identity again, hence the second as(a).
		post(b, "http://app.example/api/posts/" + pid + "/comments", map("body", "again"));
		as(a);
		n.findViewById(R.id.header_btn_refresh).performClick();
		// Refresh reloads the list: the three notifications plus the new comment make 4.
		waitFor(() -> list.getAdapter().getCount() == 4);

		// The rows were built from the adapter by hand, and clicking them drives the group's
		// navigation. A follow opens the actor's profile with the actor's id in "ID".
		follow.findViewById(body).performClick();
		Intent top = top(g).getIntent();
		assertEquals(ProfileActivity.class.getName(), top.getComponent().getClassName());
		assertEquals(b[0], top.getStringExtra("ID"));
		comment.findViewById(body).performClick();
		top = top(g).getIntent();
		assertEquals(PostListActivity.class.getName(), top.getComponent().getClassName());
		assertEquals(pid, top.getStringExtra("POST_ID"));
		// A comment notification opens the post with COMMENT set to 1. The star notification just
		// below leaves it unset, so the default -1 comes back.
		assertEquals(1, top.getIntExtra("COMMENT", -1));
		star.findViewById(thumb).performClick();
		top = top(g).getIntent();
		assertEquals(pid, top.getStringExtra("POST_ID"));
		assertEquals(-1, top.getIntExtra("COMMENT", -1));
	}

	@Test
	public void ownProfileShowsHeaderPagesItsGridAndChangesAvatarThroughCameraAndCrop() throws Exception {
		// b owns one green photo that a will star. a posts 15 photos, which is more than the first
		// page of a's grid holds.
		String[] b = user("pb");
		String bp = photo(b, Color.GREEN);
		String[] a = user("pa");
		for (int i = 0; i < 15; i++)
			photo(a, Color.BLUE);
		post(a, USERS + b[0] + "/follow", map());
		post(a, "http://photoapp.example/api/posts/" + bp + "/starpin", map());
		as(a);

		ActivityController<ProfileActivityGroup> c = Robolectric.buildActivity(ProfileActivityGroup.class).setup();
		ProfileActivityGroup g = c.get();
		final Activity p = top(g);
		waitFor(() -> a[2].equals(text(p.findViewById(R.id.profile_textView_username))));
		assertEquals(View.GONE, p.findViewById(R.id.profile_desc).getVisibility());
		// Counts as seen by a: no one follows a, a follows b, and a has starred one photo.
		assertEquals("0", text(p.findViewById(R.id.profile_button_followers_count)));
		assertEquals("1", text(p.findViewById(R.id.profile_button_following_count)));
		assertEquals("1", text(p.findViewById(R.id.profile_button_starpin_count)));
		// The follow button is hidden on one's own profile.
		assertEquals(View.GONE, p.findViewById(R.id.profile_follow).getVisibility());
		final ListView list = (ListView) p.findViewById(R.id.listview);
		// The grid's PostGridAdapter is wrapped in a HeaderViewListAdapter because the list has a
		// header. At least 14 of the 15 posts arrive with the first page.
		waitFor(() -> list.getAdapter() instanceof HeaderViewListAdapter && grid(list).getListAdapter().size() >= 14);
		// the user scrolls to the end: the next page loads
		((AbsListView.OnScrollListener) ReflectionHelpers.getField(list, "mOnScrollListener")).onScroll(list, 4, 4, 8);
		// The scroll arguments put the last visible item at 4 + 4 = 8, equal to the total of 8,
		// which is the end of the list. The next page then brings the grid to all 15.
		waitFor(() -> grid(list).getListAdapter().size() == 15);

		// a description set in Edit profile shows when the profile shows again
		post(a, USERS + a[0], map("desc", "hello"));
		// Pausing and resuming the group makes the profile load again, which shows the new text.
		c.pause().resume();
		waitFor(() -> "hello".equals(text(p.findViewById(R.id.profile_desc))));
		assertEquals(View.VISIBLE, p.findViewById(R.id.profile_desc).getVisibility());

		// no picture yet: the placeholder stays once its load is over
		final ImageView avatar = (ImageView) p.findViewById(R.id.profile_avatar);
		// Waits until the avatar's bitmap worker task has finished, so this first load has settled
		// before the picture is changed below.
		waitFor(() -> ImageManager.getBitmapWorkerTask(avatar).getStatus() == AsyncTask.Status.FINISHED);
		// the camera's part: write the file it was asked for; CropImage runs for real
		avatar.performClick();
		// Item 0 of the picture dialog is the camera; the next assertion confirms this by checking
		// the intent's action.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult cam = shadowOf(g).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
		// Plays the camera: a yellow JPEG is written at the file path the app put in EXTRA_OUTPUT.
		jpeg(new File(((Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.YELLOW);
		// The camera answers RESULT_OK with no data intent. The app then starts the crop screen,
		// fetched next.
		result(c, cam, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(g).getNextStartedActivityForResult();
		// CropImage is only created, not resumed. Its result code and intent are read from its
		// shadow and passed back to the group.
		CropImage ci = Robolectric.buildActivity(CropImage.class, crop.intent).create().get();
		result(c, crop, shadowOf(ci).getResultCode(), shadowOf(ci).getResultIntent());
		waitForColor(avatar, Color.YELLOW);
		// The source picture was 64x48, but the server stores a 300x300 avatar, so the crop step
		// produced the upload.
		assertEquals(300, storedAvatar(a).getWidth());
		assertEquals(300, storedAvatar(a).getHeight());

		// On one's own profile the radius header button opens Settings inside the same group.
		p.findViewById(R.id.header_btn_radius).performClick();
		assertTrue(top(g) instanceof SettingsActivity);
	}

	@Test
	public void othersProfileFollowTogglesAndCountsOpenTheLists() throws Exception {
		String[] b = user("ob");
		String[] a = user("oa");
		// The arguments are evaluated left to right: photo(a) uploads a's photo first, then post
		// switches to b, so b stars a's photo. That gives b a starred count of 1.
		post(b, "http://photoapp.example/api/posts/" + photo(a, Color.BLUE) + "/starpin", map());
		as(a);
		ProfileActivityGroup g = Robolectric.buildActivity(ProfileActivityGroup.class).setup().get();
		// b's profile is pushed over a's own profile, so back presses return to a's profile.
		g.push("ProfileActivity", new Intent(g, ProfileActivity.class).putExtra("ID", b[0]));
		final Activity p = top(g);
		final TextView follow = (TextView) p.findViewById(R.id.profile_follow);
		waitFor(() -> b[2].equals(text(p.findViewById(R.id.profile_textView_username))));
		// On another user's profile the radius (settings) button is hidden.
		assertEquals(View.GONE, p.findViewById(R.id.header_btn_radius).getVisibility());
		assertEquals("1", text(p.findViewById(R.id.profile_button_starpin_count)));
		assertEquals("Follow", text(follow));

		// The label flips as soon as the button is clicked, before the request completes. The
		// server's isfollowing flag, read as a, is then polled until it matches.
		follow.performClick();
		assertEquals("Following", text(follow));
		// unchecked() lets the lambda call json(), which throws checked exceptions.
		waitFor(() -> unchecked(() -> json(a, USERS + b[0]).getInt("isfollowing")) == 1);
		follow.performClick();
		assertEquals("Follow", text(follow));
		waitFor(() -> unchecked(() -> json(a, USERS + b[0]).getInt("isfollowing")) == 0);

		// The followers list opens with TYPE 1, and the following list below opens with TYPE 2;
		// both carry the profile owner's id.
		p.findViewById(R.id.profile_button_followers).performClick();
		Intent i = top(g).getIntent();
		assertEquals(UserListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(b[0], i.getStringExtra("ID"));
		assertEquals(1, i.getIntExtra("TYPE", -1));
		// Back pops the list and returns to b's profile, so its buttons can be clicked again.
		g.onBackPressed();
		p.findViewById(R.id.profile_button_following).performClick();
		i = top(g).getIntent();
		assertEquals(b[0], i.getStringExtra("ID"));
		assertEquals(2, i.getIntExtra("TYPE", -1));
		g.onBackPressed();
		p.findViewById(R.id.profile_button_starpin).performClick();
		i = top(g).getIntent();
		// The starred count opens a grid of the user's starred posts, with STARRED set to 1 and a
		// fixed title.
		assertEquals(PostGridActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(b[0], i.getStringExtra("USER_ID"));
		assertEquals(1, i.getIntExtra("STARRED", -1));
		assertEquals("Starred photos", i.getStringExtra("NAME"));
	}

	@Test
	public void settingsOpenTheirScreensAndSetThePictureFromTheGallery() throws Exception {
		final String[] a = user("sa");
		// Settings sits on top of a's loaded own profile inside the group.
		ActivityController<ProfileActivityGroup> c = settings(a);
		ProfileActivityGroup g = c.get();
		Activity s = top(g);
		s.findViewById(R.id.settings_profile_btn).performClick();
		// Edit profile is started outside the group, so its intent comes from the application's
		// started activities.
		assertEquals(EditProfileActivity.class.getName(), started().getComponent().getClassName());
		s.findViewById(R.id.settings_popular_users_btn).performClick();
		Intent i = top(g).getIntent();
		assertEquals(UserListActivity.class.getName(), i.getComponent().getClassName());
		// Popular users reuses UserListActivity with TYPE 3 and a header text.
		assertEquals(3, i.getIntExtra("TYPE", -1));
		assertEquals("Popular users", i.getStringExtra("HEADER"));
		g.onBackPressed();
		// After the back press, Settings is the top screen again.
		top(g).findViewById(R.id.settings_find_friends_btn).performClick();
		assertTrue(top(g) instanceof FindFriendsActivity);
		g.onBackPressed();
		s = top(g);
		s.findViewById(R.id.settings_about_btn).performClick();
		// The About screen is built from the intent Settings started.
		Activity about = Robolectric.buildActivity(AboutActivity.class, started()).setup().get();
		// The about text must end with the technical string, placed on its own line.
		assertTrue(text(about.findViewById(R.id.about_text)).endsWith("\n" + about.getString(R.string.about_technical)));
		s.findViewById(R.id.settings_feedback_btn).performClick();
		i = started();
		assertEquals(Intent.ACTION_SEND, i.getAction());
		// Feedback is a send intent addressed to a single feedback address.
		assertEquals("feedback@api.example", i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// the device's storage is mounted; the gallery crops into the file asked for and answers with its Uri
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		s.findViewById(R.id.settings_picture_btn).performClick();
		// Item 1 of the picture dialog is the gallery, which is started for a result with
		// ACTION_PICK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult pick = shadowOf(g).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri out = pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		jpeg(new File(out.getPath()), Color.GREEN);
		// The gallery's answer is an intent whose action string is the output Uri's text, carrying
		// an empty extras bundle.
		result(c, pick, Activity.RESULT_OK, new Intent(out.toString()).putExtras(new Bundle()));
		// The upload happens asynchronously, so the server is polled until an avatar exists.
		waitFor(() -> storedAvatar(a) != null);
		assertTrue(hasColor(storedAvatar(a), Color.GREEN));
	}

	@Test
	public void settingsConnectsInstagramThroughAboutAndLoginAndDisconnects() throws Exception {
		final String[] a = user("ia");
		ActivityController<ProfileActivityGroup> c = settings(a);
		ProfileActivityGroup g = c.get();
		Activity s = top(g);
		// Connecting goes through two screens started for a result: an About screen first, and
		// after OK, the login screen.
		s.findViewById(R.id.settings_instagram_connect).performClick();
		IntentForResult r = shadowOf(g).getNextStartedActivityForResult();
		Activity about = Robolectric.buildActivity(AboutActivity.class, r.intent).setup().get();
		assertEquals("Instagram", text(about.findViewById(R.id.about_header)));
		about.findViewById(R.id.about_btn_ok).performClick();
		// Each child's result is handed to the group, which forwards it to Settings and so
		// triggers the next step.
		result(c, r, shadowOf(about).getResultCode(), shadowOf(about).getResultIntent());
		r = shadowOf(g).getNextStartedActivityForResult();
		Activity login = Robolectric.buildActivity(InstagramLoginActivity.class, r.intent).setup().get();
		// The login screen's WebView is the first child of its content view.
		WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		// the provider's part: its authorize page redirects; the WebView hands that URL to its client
		HttpURLConnection h = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		h.setInstanceFollowRedirects(false);
		// The redirect target from the Location header goes to the WebView's client, just as a
		// real WebView would hand it over. The login then sets its result.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, h.getHeaderField("Location"));
		result(c, r, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		// A successful connect turns sharing on and stores an id on the server.
		waitFor(() -> PreferencesUtil.getInt(PreferencesUtil.INSTAGRAM_SHARE) == 1);
		assertFalse(instagramId(a).isEmpty());

		// When a token is already stored, the same button disconnects. The local token and the
		// server-side id both become empty.
		s.findViewById(R.id.settings_instagram_connect).performClick();
		waitFor(() -> PreferencesUtil.getString(PreferencesUtil.INSTAGRAM_TOKEN).isEmpty());
		assertEquals("", instagramId(a));
	}

	@Test
	public void offlineInstagramRequestsAndGalleryWithoutStorageLeaveSettingsUsable() throws Exception {
		ActivityController<ProfileActivityGroup> c = settings(user("fa"));
		ProfileActivityGroup g = c.get();
		SettingsActivity s = (SettingsActivity) top(g);
		// The current network is saved so it can be restored. A null active network makes the app
		// see the device as offline.
		ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// the Instagram login's result, as the group hands it on; the connect request fails
		s.onActivityResult(66, Activity.RESULT_OK, new Intent().putExtra("token_id", "access_token=tok"));
		Dialog connecting = ShadowDialog.getLatestDialog();
		// The failure must close the progress dialog, and no token may be stored.
		waitFor(() -> !connecting.isShowing());
		assertEquals("", PreferencesUtil.getString(PreferencesUtil.INSTAGRAM_TOKEN));
		// connected, and the disconnect request fails
		PreferencesUtil.putString(PreferencesUtil.INSTAGRAM_TOKEN, "tok");
		s.findViewById(R.id.settings_instagram_connect).performClick();
		Dialog disconnecting = ShadowDialog.getLatestDialog();
		waitFor(() -> !disconnecting.isShowing());
		// The network is restored before the storage checks, so only storage is missing in that
		// part.
		shadowOf(cm).setActiveNetworkInfo(online);

		// no external storage: no file for the gallery's crop, from Settings or from the profile's avatar
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		s.findViewById(R.id.settings_picture_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// With storage unmounted, no gallery is started and a toast explains why.
		assertNull(shadowOf(g).getNextStartedActivityForResult());
		assertEquals(s.getString(R.string.error_open_photo), ShadowToast.getTextOfLatestToast());
		g.onBackPressed();
		// The toasts are cleared so the next assertion cannot pass on the toast from Settings.
		ShadowToast.reset();
		top(g).findViewById(R.id.profile_avatar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertNull(shadowOf(g).getNextStartedActivityForResult());
		assertEquals(s.getString(R.string.error_open_photo), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editProfileSendsTheChangedFieldsAndCloses() throws Exception {
		String[] a = user("ea");
		Activity e = editProfile(a);
		((EditText) e.findViewById(R.id.edit_profile_username)).setText(a[2] + "x");
		((EditText) e.findViewById(R.id.edit_profile_desc)).setText("about me");
		e.findViewById(R.id.edit_profile_submit).performClick();
		// A successful save finishes the screen, and only then is the server read back.
		waitFor(e::isFinishing);
		JSONObject u = json(a, USERS + a[0]);
		assertEquals(a[2] + "x", u.getString("username"));
		assertEquals("about me", u.getString("desc"));
		// The website was never filled in and reads back as an empty string.
		assertEquals("", u.getString("website"));
	}

	@Test
	public void editProfileShortNameShowsItsMessageAndATakenNameKeepsTheScreenOpen() throws Exception {
		String[] b = user("eb");
		String[] a = user("ea");
		Activity e = editProfile(a);
		((EditText) e.findViewById(R.id.edit_profile_username)).setText("abc");
		e.findViewById(R.id.edit_profile_submit).performClick();
		assertEquals(e.getString(R.string.username_reqirement), ShadowToast.getTextOfLatestToast());
		assertFalse(e.isFinishing()); // the edits stay for the user to fix the name
		// a save that times out is reported
		Exception timeout = new WebServiceClient.WebServiceException(new SocketTimeoutException("Read timed out"), false);
		((EditProfileActivity) e).new WebServiceEditCallback().onError(timeout);
		assertEquals(timeout.getMessage(), ShadowToast.getTextOfLatestToast());

		// A fresh edit screen is opened through Settings again for the taken-name case.
		e = editProfile(a);
		((EditText) e.findViewById(R.id.edit_profile_username)).setText(b[2]);
		e.findViewById(R.id.edit_profile_submit).performClick();
		// This time the server refuses the name, so the test waits for the server's message as the
		// toast.
		waitFor(() -> "This nickname is already taken".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(e.isFinishing());
		// The refused save left a's name unchanged on the server.
		assertEquals(a[2], json(a, USERS + a[0]).getString("username"));
	}

	/** Picture loads still queued would otherwise run on into the next test's host. */
	@After
	public void drainBackgroundWork() {
		// Three rounds are run. Each queues a marker on SERIAL_EXECUTOR and waits for it to run,
		// which means every task queued before it has finished. A finished task may queue another,
		// hence the repeats.
		for (int k = 0; k < 3; k++) {
			final AtomicBoolean done = new AtomicBoolean();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
			waitFor(done::get);
		}
	}

	// ---- helpers

	/**
	 * The group's top child. Robolectric's ShadowActivity answers getParent() from its own field, which
	 * LocalActivityManager never sets: set it to the group, as on a device.
	 */
	/** Own profile loaded (this sets App.MyUser, which Settings and EditProfile read), then Settings pushed. */
	private static ActivityController<ProfileActivityGroup> settings(final String[] a) {
		// The identity must be set before the group is built, because the profile loads for
		// whoever is stored.
		as(a);
		ActivityController<ProfileActivityGroup> c = Robolectric.buildActivity(ProfileActivityGroup.class).setup();
		final Activity p = top(c.get());
		waitFor(() -> a[2].equals(text(p.findViewById(R.id.profile_textView_username))));
		// Settings is opened only after the username shows, meaning the own profile has loaded.
		p.findViewById(R.id.header_btn_radius).performClick();
		return c;
	}

	/** Settings' edit profile, once it has loaded the user. */
	private static Activity editProfile(final String[] a) {
		// Settings launches edit profile from outside the group, so it is built from the
		// application's started intent.
		top(settings(a).get()).findViewById(R.id.settings_profile_btn).performClick();
		final Activity e = Robolectric.buildActivity(EditProfileActivity.class, started()).setup().get();
		// The edit screen's fields are filled asynchronously; a shown username means the user has
		// loaded.
		waitFor(() -> a[2].equals(text(e.findViewById(R.id.edit_profile_username))));
		return e;
	}

	/** Hands a result to the group as the device does: the group was paused while the other screen ran. */
	private static void result(ActivityController<?> c, IntentForResult r, int code, Intent data) {
		// The order is pause, then deliver, then resume; skipping the pause would deliver the
		// result to a running group.
		c.pause();
		shadowOf(c.get()).receiveResult(r.intent, code, data);
		c.resume();
	}

	private static Intent started() {
		// Consumes the intent: each call returns the next activity started through the
		// application.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static PostGridAdapter grid(ListView list) {
		// Unwraps the header wrapper to reach the grid adapter.
		return (PostGridAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** Registers a user (unique name) as RegisterActivity does; the prefs then hold it. {id, token, name} */
	private static String[] user(String prefix) throws Exception {
		// A prefix plus the first 8 characters of a random UUID keeps names unique across runs,
		// for example "na1a2b3c4d".
		String name = prefix + UUID.randomUUID().toString().substring(0, 8);
		byte[] r = WebServiceClient.doPost("http://api.service.example/api/users/register",
				map("email", name + "@mail.example", "nickname", name, "password", "5f933566e6a228758725650790720349"));
		// The parser must report success. In doing so it stores the new user's id and token in the
		// preferences, which are read back next.
		assertTrue(new JSonParser().getLoginResponse(new ByteArrayInputStream(r)));
		return new String[] { PreferencesUtil.getString(PreferencesUtil.USER_ID),
				PreferencesUtil.getString(PreferencesUtil.USER_TOKEN), name };
	}

	private static void as(String[] u) {
		// Every later WebServiceClient call and every screen acts as this user.
		PreferencesUtil.putString(PreferencesUtil.USER_ID, u[0]);
		PreferencesUtil.putString(PreferencesUtil.USER_TOKEN, u[1]);
	}

	/**
	 * Alternates keys and values: map("body", "nice") gives {body=nice}, and map() gives an empty
	 * map. An odd number of arguments throws ArrayIndexOutOfBoundsException on the last key.
	 */
	private static Map<String, String> map(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	private static void post(String[] u, String url, Map<String, String> p) throws Exception {
		// Side effect: the stored identity becomes u and stays that way after the call returns.
		as(u);
		JSONObject r = new JSONObject(new String(WebServiceClient.doPost(url, p), "UTF-8"));
		// The server must answer success 1; otherwise the whole response becomes the failure
		// message.
		assertEquals(r.toString(), 1, r.getInt("success"));
	}

	private static JSONObject json(String[] u, String url) throws Exception {
		as(u);
		// Reads as u and returns only the response's "data" object.
		return new JSONObject(new String(WebServiceClient.doGet(url), "UTF-8")).getJSONObject("data");
	}

	/**
	 * Like Callable, but used for lambdas that throw checked exceptions.
	 */
	interface Call<T> {
		T call() throws Exception;
	}

	/**
	 * Rethrows any checked exception as a RuntimeException, so json() can be called inside waitFor
	 * conditions.
	 */
	private static <T> T unchecked(Call<T> c) {
		try {
			return c.call();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String instagramId(String[] a) {
		// The Instagram id kept under the user's social_ids.
		return unchecked(() -> json(a, USERS + a[0]).getJSONObject("social_ids").getString("instagram_id"));
	}

	/** The avatar the server stores (null while there is none). */
	private static Bitmap storedAvatar(String[] a) {
		return unchecked(() -> {
			try {
				// HttpURLConnection throws FileNotFoundException when the avatar URL answers not
				// found, which becomes null.
				return BitmapFactory.decodeStream(new URL(json(a, USERS + a[0]).getString("avatar_url")).openStream());
			} catch (FileNotFoundException e) {
				return null;
			}
		});
	}

	/** A small one-colour JPEG. */
	private static File jpeg(File f, int color) throws Exception {
		// 64x48 is far from the 300x300 the server stores after a crop, so the size checks show
		// which picture arrived.
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// JPEG at quality 90 is lossy, which is why colours are compared with a tolerance.
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** A multipart POST with a JPEG as media_body, as the app sends avatars and posts; returns data. */
	private static JSONObject multipart(String[] u, String url, Map<String, String> p, int color) throws Exception {
		as(u);
		// Each upload gets its own file in the cache directory.
		File f = jpeg(new File(context().getCacheDir(), UUID.randomUUID() + ".jpg"), color);
		// Holds either the response bytes or the exception. On an error the byte[] cast below
		// fails, and so does the test.
		final AtomicReference<Object> answer = new AtomicReference<Object>();
		WebServiceClient.doPost(url, p, f.getAbsolutePath(), new WebServiceClient.IWebserviceCallback() {
			public void onResponseReceived(byte[] response) {
				answer.set(response);
			}

			public void onError(Exception e) {
				answer.set(e);
			}
		});
		waitFor(() -> answer.get() != null);
		return new JSONObject(new String((byte[]) answer.get(), "UTF-8")).getJSONObject("data");
	}

	private static void avatar(String[] u, int color) throws Exception {
		// An avatar is a multipart POST to the user's own URL with no other fields.
		multipart(u, USERS + u[0], map(), color);
	}

	/** A photo post at a new place, as SharePost sends it; returns its id. */
	private static String photo(String[] u, int color) throws Exception {
		// Every photo carries the same place fields, and the returned data holds its post_id.
		return multipart(u, "http://service.example/api/posts",
				map("lat", "52.2297", "lon", "21.0122", "place_name", "Cafe X", "title", "t", "media_type", "0"), color)
				.getString("post_id");
	}

	private static boolean hasColor(Bitmap bmp, int color) {
		// Samples the centre pixel. Each channel must be within 40 of the target: pure blue
		// (0,0,255) matches (10,5,230) but not (60,0,255).
		int p = bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
		return Math.abs(Color.red(p) - Color.red(color)) < 40 && Math.abs(Color.green(p) - Color.green(color)) < 40
				&& Math.abs(Color.blue(p) - Color.blue(color)) < 40;
	}

	/** Waits until the view shows a loaded picture of about that colour. */
	private static void waitForColor(final ImageView v, final int color) {
		// Polls until the drawable is a BitmapDrawable whose centre has about the wanted colour.
		waitFor(() -> v.getDrawable() instanceof BitmapDrawable
				&& hasColor(((BitmapDrawable) v.getDrawable()).getBitmap(), color));
	}
}
