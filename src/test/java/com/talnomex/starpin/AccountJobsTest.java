/*
 * Drives the account screens end to end under Robolectric against the server
 * BackendServer.startOnce returns, checking started intents, stored preferences and what the
 * server holds. Tests share that server and the app's preferences, so each new account gets a
 * random name from unique() to keep e-mails apart. started() takes the next launch from the
 * shadow's queue and checks its class, so started() calls must follow the order the screens were
 * launched, while a waitFor on peekNextStartedActivity only waits and consumes nothing. Network
 * work runs off the test thread, hence a waitFor before each check of its outcome.
 */
package com.talnomex.starpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvito.App;
import com.jalvito.facebook.SessionEvents;
import com.jalvito.gcm.ServerUtilities;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

/** Account jobs (issue 6): sign-in choice, register, log in, Facebook, onboarding, about, log out. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // Conscrypt as the JVM's provider breaks the stand-in's TLS (ECFieldF2m)
public class AccountJobsTest extends AppTest {

	@Test
	public void signChooseOpensScreensAndSignsInWithFacebook() {
		// setup() runs the whole create-to-resume sequence, so the buttons exist. Each click below
		// launches one screen, and each started() consumes it before the next click.
		SignChooseActivity sign = Robolectric.buildActivity(SignChooseActivity.class).setup().get();
		click(sign, R.string.sign_in_header);
		assertEquals(1, started(sign, LoginActivity.class).getIntExtra("TYPE", -1));
		click(sign, R.string.sign_up_header);
		assertEquals(2, started(sign, RegisterActivity.class).getIntExtra("TYPE", -1));
		click(sign, R.string.btn_about);
		started(sign, AboutActivity.class);

		click(sign, R.string.btn_facebook_login);
		// The Facebook sign-in talks to the server off the test thread, so the test waits until a
		// screen has been started.
		waitFor(() -> shadowOf(sign).peekNextStartedActivity() != null);
		// a new Facebook account on the server, linked: the route shows its friends
		Intent i = started(sign, UserListActivity.class);
		assertEquals(3, i.getIntExtra("TYPE", -1));
		assertEquals(1, i.getIntExtra("LOGIN", -1));
		assertEquals("https://backend.example/api/users/invite/facebook", i.getStringExtra("URL"));
		// The sign-in stores a user token, and the stored Facebook token is fb followed by the
		// user id.
		assertFalse(PreferencesUtil.getString("USER_TOKEN").isEmpty());
		assertEquals("fb" + PreferencesUtil.getString("USER_ID"), PreferencesUtil.getString("FACEBOOK_TOKEN"));

		// the friends list after login closes the sign-in screens; send goes on to Instagram
		UserListActivity list = Robolectric.buildActivity(UserListActivity.class, i).setup().get();
		// Building the list screen is what finishes the sign-in choice, so this check must come
		// after the build.
		assertTrue(sign.isFinishing());
		// The header refresh button is pressed only once the list has loaded, shown by its
		// progress bar being gone.
		waitFor(() -> list.findViewById(R.id.header_progressbar).getVisibility() == View.GONE);
		list.findViewById(R.id.header_btn_refresh).performClick();
		assertEquals(1, started(list, ConnectToInstagramActivity.class).getIntExtra("LOGIN", -1));
	}

	@Test
	public void registerWithCameraAvatarUploadsTheCropAndGoesOn() throws Exception {
		// External storage must report mounted, or the screen has no file for the picture, as the
		// next test shows for the gallery.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		reg.findViewById(R.id.profile_avatar).performClick();
		// Item 0 of the avatar chooser is the camera; item 1 is the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// the camera app: writes its picture where asked and answers OK
		Intent camera = shadowOf(reg).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The picture goes to the EXTRA_OUTPUT file the camera intent names; the result intent
		// itself is empty.
		writeJpeg(camera, 640, 480);
		shadowOf(reg).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// CropImage runs with the intent the screen started; its result goes back
		Intent cropIntent = shadowOf(reg).getNextStartedActivityForResult().intent;
		// CropImage is run directly on the intent the screen started, and its code and intent are
		// fed back as the system would.
		CropImage crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
		shadowOf(reg).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

		String name = unique("reg");
		register(reg, name + "@mail.example", name, "secret1");
		assertEquals(1, started(reg, FindFriendsActivity.class).getIntExtra("LOGIN", -1));
		// Looking up the stored bytes by USER_ID proves the upload went to the account just made,
		// and they decode to a 300x300 picture.
		byte[] avatar = BackendServer.startOnce().store().media("user", PreferencesUtil.getString("USER_ID"));
		Bitmap stored = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
		assertEquals(300, stored.getWidth());
		assertEquals(300, stored.getHeight());
		// the password went as its md5: a login with the md5 string succeeds
		Map<String, String> p = new HashMap<String, String>();
		p.put("email", name + "@mail.example");
		// A login with the md5 string as the password works only if registration sent that string
		// rather than the plain password.
		p.put("password", Util.md5("secret1"));
		assertTrue(new JSonParser().isValid(WebServiceClient.doPost("https://api.localsocial.example/api/users/login", p)));
	}

	@Test
	public void registerRecreatedDuringTheCameraCropsItsPictureAndNoGalleryWithoutStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<RegisterActivity> c = Robolectric.buildActivity(RegisterActivity.class).setup();
		c.get().findViewById(R.id.profile_avatar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		// A small picture is enough, since only its path is checked below.
		writeJpeg(camera, 64, 48);
		// the system destroys the screen while the camera app runs and makes it again from its saved state
		c.recreate();
		RegisterActivity reg = c.get();
		// Request code 12 is delivered straight to the recreated screen.
		reg.onActivityResult(12, Activity.RESULT_OK, new Intent()); // PICK_FROM_CAMERA
		Intent crop = shadowOf(reg).getNextStartedActivityForResult().intent;
		// The crop must name the camera's file, so the path chosen before the recreation survived
		// through the saved state.
		assertEquals(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), crop.getStringExtra("image-path"));

		// no external storage: no file for the gallery's crop, so no gallery
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		reg.findViewById(R.id.register_add_avatar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// With storage unmounted, nothing is started and the error toast appears instead.
		assertNull(shadowOf(reg).getNextStartedActivityForResult());
		assertEquals(reg.getString(R.string.error_open_photo), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void facebookSignInWorksAfterAFailedRequestAndItsListenerGoesWithTheScreen() {
		// authListeners is a static list, so its size before the screen exists is the baseline the
		// screen must return to when destroyed.
		List<?> listeners = ReflectionHelpers.getStaticField(SessionEvents.class, "authListeners");
		int before = listeners.size();
		ActivityController<SignChooseActivity> c = Robolectric.buildActivity(SignChooseActivity.class).setup();
		SignChooseActivity sign = c.get();
		ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
		// The current network info is kept so it can be restored after the offline attempt.
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, the first attempt ends in the app's warning dialog instead of a
		// sign-in.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(sign, R.string.btn_facebook_login);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
		shadowOf(cm).setActiveNetworkInfo(online);
		// The second attempt, back online, must still sign in, so the failed one left nothing
		// behind that blocks it.
		click(sign, R.string.btn_facebook_login);
		waitFor(() -> shadowOf(sign).peekNextStartedActivity() != null);
		started(sign, UserListActivity.class);
		c.destroy();
		// Equal sizes mean destroy removed the listener the screen added.
		assertEquals(before, listeners.size());
	}

	@Test
	public void registerGalleryAvatarThenTakenEmailAndNoStaleAvatar() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		reg.findViewById(R.id.register_add_avatar).performClick();
		// Item 1 of the chooser opens the gallery with ACTION_PICK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// the gallery: crops into the file it was given and answers OK with extras
		Intent gallery = shadowOf(reg).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// A 300x300 JPEG is written to the file the gallery was given, and the result carries the
		// crop extra.
		writeJpeg(gallery, 300, 300);
		shadowOf(reg).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("crop", "true"));
		String name = unique("gal");
		register(reg, name + "@mail.example", name, "pw");
		started(reg, FindFriendsActivity.class);
		assertNotNull(BackendServer.startOnce().store().media("user", PreferencesUtil.getString("USER_ID")));

		// the same e-mail again: the server's message, no next screen
		RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) again.findViewById(R.id.login_email)).setText(name + "@mail.example");
		((EditText) again.findViewById(R.id.login_Username)).setText(name + "b");
		// Clicked directly rather than through register(), because no screen will start; the toast
		// is waited for instead.
		again.findViewById(R.id.login_LoginButton).performClick();
		waitFor(() -> ShadowToast.showedToast("This email is already registered"));
		assertNull(shadowOf(again).getNextStartedActivity());

		// a new account without a picture gets none (not the gallery photo left in tempPhoto.jpg)
		register(again, name + "c@mail.example", name + "c", "pw");
		started(again, FindFriendsActivity.class);
		// The third account has no media, so the picture file left from the gallery run was not
		// uploaded with it.
		assertNull(BackendServer.startOnce().store().media("user", PreferencesUtil.getString("USER_ID")));
	}

	@Test
	public void loginSuggestsAccountsAndGoesToFindFriends() throws Exception {
		String name = unique("log");
		// registerOnServer leaves its login answer in the preferences; clearing them starts the
		// screen logged out.
		String id = registerOnServer(name, "pass1");
		PreferencesUtil.clearPreferences();
		// Two device accounts are added, and only the first comes back as a suggestion.
		shadowOf(AccountManager.get(context())).addAccount(new Account(name + "@device.example", "com.google"));
		shadowOf(AccountManager.get(context())).addAccount(new Account("nickonly", "com.example"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AutoCompleteTextView email = login.findViewById(R.id.login_Username);
		assertEquals(1, email.getAdapter().getCount());
		assertEquals(name + "@device.example", email.getAdapter().getItem(0));

		// Logs in with the registered address, not the suggested one.
		logIn(login, name + "@mail.example", "pass1");
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(1, started(login, FindFriendsActivity.class).getIntExtra("LOGIN", -1));
		// The stored user id must be the one registration returned.
		assertEquals(id, PreferencesUtil.getString("USER_ID"));
	}

	@Test
	public void loginWrongPasswordNoConnectionAndRecover() throws Exception {
		String name = unique("bad");
		registerOnServer(name, "right");
		PreferencesUtil.clearPreferences();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A wrong password gives the server's error toast, keeps the screen open and starts
		// nothing.
		logIn(login, name + "@mail.example", "wrong");
		waitFor(() -> ShadowToast.showedToast("Wrong e-mail or password"));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());

		// With no active network, the next click shows a warning dialog whose text view holds
		// connection_error, again with no next screen.
		shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		login.findViewById(R.id.login_LoginButton).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof WarningDialog);
		TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.warning_dialog_text);
		assertEquals(login.getString(R.string.connection_error), text.getText().toString());
		assertNull(shadowOf(login).getNextStartedActivity());

		// The recover button opens the password page through an ACTION_VIEW intent.
		login.findViewById(R.id.login_recover_btn).performClick();
		Intent web = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://api.localsocial.example/auth/passwd", web.getDataString());
	}

	@Test
	public void onboardingConnectsInstagramThenMain() throws Exception {
		// registerOnServer leaves this user logged in for the screens below.
		String id = registerOnServer(unique("onb"), "pw");
		SignChooseActivity sign = Robolectric.buildActivity(SignChooseActivity.class).setup().get();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Starting FindFriends with LOGIN 1 closes the earlier sign-in screens and empties
		// App.startingActivity, as the next line checks.
		FindFriendsActivity find = start(FindFriendsActivity.class, "LOGIN", 1);
		assertTrue(sign.isFinishing() && login.isFinishing() && App.startingActivity.isEmpty());
		find.findViewById(R.id.header_btn_refresh).performClick();
		// The header refresh button moves on to the Instagram step and finishes this screen.
		Intent i = started(find, ConnectToInstagramActivity.class);
		assertTrue(find.isFinishing());

		ConnectToInstagramActivity connect = Robolectric.buildActivity(ConnectToInstagramActivity.class, i).setup().get();
		connect.findViewById(R.id.settings_instagram_connect).performClick();
		Intent igIntent = shadowOf(connect).getNextStartedActivityForResult().intent;
		// Cleared so the later waitFor sees only the start that follows the Instagram result.
		shadowOf(connect).clearNextStartedActivities();
		InstagramLoginActivity ig = Robolectric.buildActivity(InstagramLoginActivity.class, igIntent).setup().get();
		WebView web = (WebView) shadowOf(ig).getContentView();
		// the provider's page answers with a redirect: it goes to the WebViewClient the screen set
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		c.setInstanceFollowRedirects(false);
		String redirect = c.getHeaderField("Location");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
		// Catching the redirect finishes the login screen; its result is then delivered to the
		// connect screen.
		assertTrue(ig.isFinishing());
		shadowOf(connect).receiveResult(igIntent, shadowOf(ig).getResultCode(), shadowOf(ig).getResultIntent());

		waitFor(() -> shadowOf(connect).peekNextStartedActivity() != null);
		assertEquals(1, started(connect, MainActivity.class).getIntExtra("LOGIN", -1));
		// The expected token is the part of the redirect after its first '='.
		assertEquals(redirect.substring(redirect.indexOf("=") + 1), PreferencesUtil.getString("INSTAGRAM_TOKEN"));
		assertEquals(1, PreferencesUtil.getInt("INSTAGRAM_SHARE"));
		// The server's user record now carries the Instagram id, ig followed by the user id.
		String user = new String(WebServiceClient.doGet("https://starpin.example/api/users/" + id));
		assertTrue(user.contains("\"instagram_id\":\"ig" + id + "\""));
	}

	@Test
	public void connectToInstagramGoOnAndAlreadyConnected() {
		// With no Instagram token stored, the header button skips the step, starts MainActivity
		// and closes the screen.
		ConnectToInstagramActivity connect = Robolectric.buildActivity(ConnectToInstagramActivity.class).setup().get();
		connect.findViewById(R.id.header_btn_refresh).performClick();
		started(connect, MainActivity.class);
		assertTrue(connect.isFinishing());

		PreferencesUtil.putString("INSTAGRAM_TOKEN", "tok");
		// With a token stored, create() alone already starts MainActivity with LOGIN 1 and
		// finishes the screen.
		ConnectToInstagramActivity skip = Robolectric.buildActivity(ConnectToInstagramActivity.class).create().get();
		assertEquals(1, started(skip, MainActivity.class).getIntExtra("LOGIN", -1));
		assertTrue(skip.isFinishing());
	}

	@Test
	public void loginRegisterLabelsEmailFacebookAndPasswordPage() throws Exception {
		// TYPE 1 labels the screen for signing in, and its e-mail button leads to LoginActivity.
		LoginRegisterActivity in = start(LoginRegisterActivity.class, "TYPE", 1);
		assertEquals("Sign In", text(in, R.id.header_btn_logo));
		assertEquals("Sign in with email", text(in, R.id.login_register_starpin_btn));
		in.findViewById(R.id.login_register_starpin_btn).performClick();
		started(in, LoginActivity.class);

		List<?> listeners = ReflectionHelpers.getStaticField(SessionEvents.class, "authListeners");
		int before = listeners.size();
		// TYPE 2 labels it for signing up and leads to RegisterActivity; the controller is kept so
		// the screen can be destroyed later.
		ActivityController<LoginRegisterActivity> upc = Robolectric.buildActivity(LoginRegisterActivity.class,
				new Intent(context(), LoginRegisterActivity.class).putExtra("TYPE", 2)).setup();
		LoginRegisterActivity up = upc.get();
		assertEquals("Sign Up", text(up, R.id.header_btn_logo));
		assertEquals("Sign up with email", text(up, R.id.login_register_starpin_btn));
		up.findViewById(R.id.login_register_starpin_btn).performClick();
		started(up, RegisterActivity.class);
		// The Facebook button on this screen signs in and goes straight to MainActivity, finishing
		// the screen.
		up.findViewById(R.id.login_register_face_btn).performClick();
		waitFor(() -> shadowOf(up).peekNextStartedActivity() != null);
		assertEquals(1, started(up, MainActivity.class).getIntExtra("LOGIN", -1));
		assertTrue(up.isFinishing());
		assertFalse(PreferencesUtil.getString("USER_TOKEN").isEmpty());
		upc.destroy(); // its Facebook listener goes with it
		assertEquals(before, listeners.size());

		PasswordRemindActivity remind = Robolectric.buildActivity(PasswordRemindActivity.class).setup().get();
		// The remind screen loads the server's password page in its WebView; the page is fetched
		// again to check it contains a form.
		String url = shadowOf((WebView) remind.findViewById(R.id.password_webview)).getLastLoadedUrl();
		assertEquals("https://pinmap-pl.example/auth/passwd", url);
		assertTrue(new String(new URL(url).openStream().readAllBytes()).contains("<form"));
		assertEquals(remind.getString(R.string.remind_pass), text(remind, R.id.header_btn_logo));
		// The header back button is driven through touch() and closes the screen.
		touch(remind.findViewById(R.id.header_btn_back));
		assertTrue(remind.isFinishing());
	}

	@Test
	public void aboutVariantsAndOk() {
		// TYPE 3 shows the body and the technical text joined by a newline.
		AboutActivity tech = start(AboutActivity.class, "TYPE", 3);
		assertEquals(tech.getString(R.string.about_body) + "\n" + tech.getString(R.string.about_technical), text(tech, R.id.about_text));
		// TYPE 2 uses the Instagram header and body; OK returns RESULT_OK and finishes.
		AboutActivity ig = start(AboutActivity.class, "TYPE", 2);
		assertEquals(ig.getString(R.string.instagram_header), text(ig, R.id.about_header));
		assertEquals(ig.getString(R.string.instagram_body), text(ig, R.id.about_text));
		ig.findViewById(R.id.about_btn_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(ig).getResultCode());
		assertTrue(ig.isFinishing());
	}

	@Test
	public void logoutFromSettingsClosesTabsAndShowsSignChoose() throws Exception {
		String name = unique("out");
		String id = registerOnServer(name, "pw");
		// Registers a GCM id for the account so the test can see logout remove it from the
		// server's devices map, which is keyed by the integer user id.
		assertTrue(ServerUtilities.register(context(), "gcm-" + name));
		Map<Integer, ?> devices = ReflectionHelpers.getField(BackendServer.startOnce().store(), "devices");
		assertTrue(devices.containsKey(Integer.valueOf(id)));
		ProfileActivityGroup group = Robolectric.buildActivity(ProfileActivityGroup.class).setup().get();
		// Settings pushed as the profile does
		group.push(SettingsActivity.class.getSimpleName(), new Intent(group, SettingsActivity.class));
		Activity settings = top(group);
		// Cleared so started() below reads the screen that logout launches.
		shadowOf(group).clearNextStartedActivities();

		settings.findViewById(R.id.settings_log_out_btn).performClick();
		// Logout empties USER_TOKEN at once, while the server-side device removal runs off the
		// test thread and is waited for.
		assertEquals("", PreferencesUtil.getString("USER_TOKEN"));
		// the group closes (on a device its finish() reaches MainActivity, closing the tabs)
		assertTrue(group.isFinishing());
		started(group, SignChooseActivity.class);
		waitFor(() -> !devices.containsKey(Integer.valueOf(id)));

		// next launch: the splash goes to the sign-in choice
		giveFix(52.2, 21.0);
		// The splash is built between two giveFix calls; with no user token it goes to the sign-in
		// choice.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		giveFix(52.2, 21.0);
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		started(splash, SignChooseActivity.class);
	}

	// ---- helpers

	/** The next started activity, checked to be of the class. */
	private static Intent started(Activity a, Class<?> c) {
		// getNextStartedActivity removes the intent from the queue, so two calls read two
		// launches. With none, i is null and the next line throws, failing the test.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Clicks the button whose text is exactly the string. */
	private static void click(Activity a, int textRes) {
		String text = a.getString(textRes);
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, ignoring case, so
		// the loop keeps only an exact match; every view found is cast to TextView.
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (((TextView) v).getText().toString().equals(text)) {
				v.performClick();
				return;
			}
		}
		// No exact match fails the test.
		throw new AssertionError("no button " + text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String unique(String prefix) {
		// The prefix plus 8 characters of a random UUID, such as reg and 8 more, so accounts from
		// separate runs against the shared server differ.
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	/** The screen started with one int extra. */
	private static <T extends Activity> T start(Class<T> c, String extra, int value) {
		// The intent carries a single int extra, and setup() runs the screen up to resumed.
		return Robolectric.buildActivity(c, new Intent(context(), c).putExtra(extra, value)).setup().get();
	}

	/** Fills the form, clicks register and waits for the next screen or the error toast. */
	private static void register(RegisterActivity reg, String email, String nick, String password) {
		((EditText) reg.findViewById(R.id.login_email)).setText(email);
		((EditText) reg.findViewById(R.id.login_Username)).setText(nick);
		((EditText) reg.findViewById(R.id.login_Password)).setText(password);
		// Clearing first makes the peek below wait for a start caused by this click, not one left
		// from before.
		shadowOf(reg).clearNextStartedActivities();
		reg.findViewById(R.id.login_LoginButton).performClick();
		// Waits only for a started screen, so callers that expect an error click the button
		// themselves.
		waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
	}

	private static void logIn(LoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.login_Username)).setText(email);
		((EditText) login.findViewById(R.id.login_Password)).setText(password);
		// No wait here; each caller waits for the outcome it expects.
		login.findViewById(R.id.login_LoginButton).performClick();
	}

	/** The device's camera or gallery: a JPEG written to the file the intent names. */
	private static void writeJpeg(Intent asked, int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A solid fill; only that the file decodes as a JPEG of the given size matters.
		b.eraseColor(0xff3366cc);
		// The path comes from the intent's EXTRA_OUTPUT Uri, so the intent must carry one.
		try (FileOutputStream out = new FileOutputStream(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Registers through the API (name@mail.example) and stores the login answer; returns the new id. */
	private static String registerOnServer(String name, String password) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("email", name + "@mail.example");
		p.put("nickname", name);
		// The password is sent as its md5, as the app sends it.
		p.put("password", Util.md5(password));
		byte[] answer = WebServiceClient.doPost("http://api.service.example/api/users/register", p);
		// getLoginResponse must accept the answer, and USER_ID is then read back from the
		// preferences it filled.
		assertTrue(new JSonParser().getLoginResponse(new ByteArrayInputStream(answer)));
		return PreferencesUtil.getString("USER_ID");
	}
}
