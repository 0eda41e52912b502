/*
 * Runs the find-friends screen: a user search box, three invite buttons and three buttons that
 * list friends from Facebook, Twitter or Foursquare. A friends button opens the matching
 * UserListActivity list when a token for that network is already in PreferencesUtil. Otherwise it
 * first runs that network's login and posts the resulting token to the server, and the POST
 * callback saves the token and then opens the list. Login results come back through
 * onActivityResult, using request codes 44 and 66 or the Facebook connector, or through a
 * SessionEvents auth listener. The list screens are pushed into the parent TabActivityGroup when
 * there is one, and started directly otherwise.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.App;
import com.jalvito.data.User;
import com.jalvito.facebook.FacebookConnector;
import com.jalvito.facebook.SessionEvents;
import com.jalvito.parser.JSonParser;
import com.jalvito.twitter.TwitterUtils;
import com.jalvito.util.DialogUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FindFriendsActivity extends Activity {

	private Context con;
	private int shareType;
	public static int SHARE_FACE = 1;
	public static int SHARE_TWITTER = 2;
	public static int SHARE_FOURSQUARE = 3;

	private static final String TAG = "Facebook to Tirli";
	private static final String MSG = "Tirli the best local social media!";

	/**
	 * Read only by TwitterHandler, which refreshes the Twitter login state only while this equals
	 * TYPE_LOGIN_TWITTER.
	 */
	public int currentLoginType;
	public final static int TYPE_LOGIN_FACEBOOK = 2;
	public final static int TYPE_LOGIN_TWITTER = 3;
	public final static int TYPE_LOGIN_FOURSQUARE = 4;

	private ProgressDialog dialog;
	private Button smsInviteBtn, emailInviteBtn, facebookInviteBtn,
			facebookBtn, twitterBtn, foursquareBtn;
	private EditText searchUser;

	private final Handler mFacebookHandler = new Handler();
	private String twitter_token;

	FindFriendsActivity ownActivity;
	private String name;
	private String videoUrl = "";
	String fileUrl, placeId, placeName;
	/**
	 * Coordinates from the LAT and LON extras, as integers scaled by 1E6; latD and lonD hold the
	 * same values in degrees.
	 */
	int lat, lon;
	double latD, lonD;
	private ImageButton backBtn, refreshBtn, radiusBtn;
	private Button logoBtn;
	/**
	 * True whenever the LOGIN extra is present with any value other than -1; it switches the
	 * header into the after-login variant.
	 */
	boolean isNextToLogin = false;
	private User user;
	/**
	 * Assigned only in loginTwitter, so the request-code-44 result, updateLoginStatus and
	 * WebServiceCallbackTwitter all depend on loginTwitter having run first.
	 */
	private SharedPreferences prefs;
	public static TwitterHandler twitterHandler;

	final Runnable mUpdateFacebookNotification = new Runnable() {
		public void run() {
			Toast.makeText(getBaseContext(), "Facebook updated !",
					Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Any message it receives, whatever its content, leads to updateLoginStatus, but only while
	 * the screen is in Twitter login mode.
	 */
	public class TwitterHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (currentLoginType == TYPE_LOGIN_TWITTER) {
				updateLoginStatus();
			}
		}
	};

	/**
	 * Each Flurry session begun here ends in onStop, so the two calls stay paired with the
	 * activity's visible lifetime.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void startProgress() {
		refreshBtn.startAnimation(AnimationUtils.loadAnimation(con,
				R.anim.rotate));
		refreshBtn.setClickable(false);
	}

	private void stopProgress() {
		refreshBtn.clearAnimation();
		refreshBtn.setClickable(true);
	}

	/**
	 * Sets up the shared header for this screen: the filter, radius and refresh buttons are hidden
	 * and the logo button loses its background and icons so it shows only text. The last step may
	 * override the back and refresh choices made earlier.
	 */
	public void initHeader(Activity own) {
		own.setTheme(R.style.Theme_Sherlock_Light);
		LinearLayout controlLayout = (LinearLayout) own
				.findViewById(R.id.header_layout_control_btn);
		backBtn = (ImageButton) own.findViewById(R.id.header_btn_back);
		refreshBtn = (ImageButton) own.findViewById(R.id.header_btn_refresh);
		logoBtn = (Button) own.findViewById(R.id.header_btn_logo);
		radiusBtn = (ImageButton) own.findViewById(R.id.header_btn_radius);
		ImageButton filterBtn = (ImageButton) own
				.findViewById(R.id.header_btn_filters);
		filterBtn.setVisibility(View.GONE);

		logoBtn.setBackgroundDrawable(null);
		logoBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

		refreshBtn.setImageDrawable(con.getResources().getDrawable(
				R.drawable.icon_send));
		refreshBtn.setVisibility(View.GONE);
		radiusBtn.setVisibility(View.GONE);

		// With FIRST == 1 there is no back button and no title text. Any other value, including a
		// missing extra (-1), shows the title and a back button that finishes this activity.
		if (own.getIntent().getIntExtra("FIRST", -1) == 1) {
			backBtn.setVisibility(View.GONE);
		} else {
			logoBtn.setText(name != null ? name : "");

			backBtn.setVisibility(View.VISIBLE);

			backBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}
		// After login, the back button is hidden even when it was shown above. The login stack is
		// cleared, and the refresh button comes back as a send button.
		if (isNextToLogin) {
			App.clearLoginStack();
			backBtn.setVisibility(View.GONE);
			refreshBtn.setVisibility(View.VISIBLE);
			refreshBtn.setImageDrawable(con.getResources().getDrawable(
					R.drawable.icon_send));
			// The send button moves on to ConnectToInstagramActivity with LOGIN = 1 and finishes
			// this screen, so back does not return here.
			refreshBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent;
					intent = new Intent(con, ConnectToInstagramActivity.class);
					intent.putExtra("LOGIN", 1);
					startActivity(intent);
					finish();
				}
			});

		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		con = this;
		ownActivity = this;
		name = getString(R.string.find_friends_header);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		fileUrl = getIntent().getStringExtra("URL");
		videoUrl = getIntent().getStringExtra("VIDEO_URL");
		// Only whether the extra is present counts here, not its value; a missing extra reads as
		// -1, which means false.
		isNextToLogin = getIntent().getIntExtra("LOGIN", -1) != -1;
		if (videoUrl == null)
			videoUrl = "";
		placeId = getIntent().getStringExtra("PLACE_ID");
		if (placeId == null) {
			placeName = getIntent().getStringExtra("PLACE_NAME");
			lat = getIntent().getIntExtra("LAT", 0);
			lon = getIntent().getIntExtra("LON", 0);
			// For example, LAT 40500000 gives latD 40.5. These extras are read only when there is
			// no PLACE_ID.
			latD = (double) lat / 1E6;
			lonD = (double) lon / 1E6;
		}
		setContentView(R.layout.find_friends);
		initHeader(this);
		initGui();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the keyboard opened for the search box so it does not stay on screen over the next
		// activity.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchUser.getWindowToken(), 0);
	}

	private void initGui() {
		searchUser = (EditText) findViewById(R.id.places_edittext);
		facebookBtn = (Button) findViewById(R.id.find_friends_facebook);
		twitterBtn = (Button) findViewById(R.id.find_friends_twitter);
		foursquareBtn = (Button) findViewById(R.id.find_friends_foursquare);

		facebookInviteBtn = (Button) findViewById(R.id.find_friends_facebook_invite);
		emailInviteBtn = (Button) findViewById(R.id.find_friends_email_invite);
		smsInviteBtn = (Button) findViewById(R.id.find_friends_sms_invite);

		// A tap on the right-hand icon of the search box runs the search. The query is URL-encoded
		// into the users search endpoint and opened as a USER_TEXT_SEARCH list under the
		// find-friends title.
		searchUser.setOnTouchListener(new RightDrawableOnTouchListener(
				searchUser) {
			@Override
			public boolean onDrawableTouch(final MotionEvent event) {

				String text = searchUser.getText().toString();
				InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchUser.getWindowToken(), 0);
				// When the box is empty, only the keyboard is hidden and no screen opens.
				if (!text.equalsIgnoreCase("")) {
					Intent loadIntent = new Intent(con, UserListActivity.class);
					loadIntent.putExtra("TYPE", UserListActivity.USER_TEXT_SEARCH);
					loadIntent.putExtra("HEADER", getString(R.string.find_friends_header));
					loadIntent.putExtra("URL", "http://social-app.example/api/users/search?text=" + Uri.encode(text));
					Activity activity = (Activity) con;
					if (activity.getParent() instanceof TabActivityGroup) {
						TabActivityGroup parentActivity = (TabActivityGroup) activity
								.getParent();
						parentActivity.push(
								EditProfileActivity.class.getSimpleName(),
								loadIntent);
					} else
						con.startActivity(loadIntent);
				}
				// Returning false lets the EditText still handle the touch itself, for focus and
				// cursor placement.
				return false;
			}
		});
		// Runs the same search as the icon tap, this time when the keyboard sends an editor
		// action.
		searchUser.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only actions that arrive with a key event count; an action delivered with a null
				// event, or with Shift held, does nothing.
				if (event != null&&!event.isShiftPressed()) {
					String text = searchUser.getText().toString();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchUser.getWindowToken(), 0);
					if (!text.equalsIgnoreCase("")) {
						Intent loadIntent = new Intent(con, UserListActivity.class);
						loadIntent.putExtra("TYPE", UserListActivity.USER_TEXT_SEARCH);
						loadIntent.putExtra("HEADER", getString(R.string.find_friends_header));
						loadIntent.putExtra("URL", "http://social-app.example/api/users/search?text=" + Uri.encode(text));
						Activity activity = (Activity) con;
						if (activity.getParent() instanceof TabActivityGroup) {
							TabActivityGroup parentActivity = (TabActivityGroup) activity
									.getParent();
							parentActivity.push(
									EditProfileActivity.class.getSimpleName(),
									loadIntent);
						} else
							con.startActivity(loadIntent);
					}
				}
				return false;
			}
		});

		// Shares the site address as plain text through the first installed ACTION_SEND handler
		// whose activity class name contains "facebook". If no handler matches, the tap does
		// nothing.
		facebookInviteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, "www.social-app.example");
				PackageManager pm = v.getContext().getPackageManager();
				List<ResolveInfo> activityList = pm.queryIntentActivities(
						sharingIntent, 0);
				// queryIntentActivities lists every activity that accepts the text/plain send. The
				// loop stops at the first match, so the order of that list decides which one
				// opens.
				for (final ResolveInfo app : activityList) {
					if ((app.activityInfo.name).contains("facebook")) {
						final ActivityInfo activity = app.activityInfo;
						final ComponentName name = new ComponentName(
								activity.applicationInfo.packageName,
								activity.name);
						// The explicit component together with NEW_TASK and RESET_TASK_IF_NEEDED
						// opens the chosen app in its own task rather than on top of this one.
						sharingIntent
								.addCategory(Intent.CATEGORY_LAUNCHER);
						sharingIntent
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						sharingIntent.setComponent(name);
						v.getContext().startActivity(sharingIntent);
						break;
					}
				}
			}
		});

		// Sends the invite title and body to the first send handler whose class name contains
		// "android.gm", with one empty recipient entry; if there is no match, nothing opens.
		emailInviteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, con.getResources().getString(R.string.invite_title));
				sharingIntent.putExtra(Intent.EXTRA_TEXT, con.getResources().getString(R.string.invite_body));
				PackageManager pm = v.getContext().getPackageManager();
				List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);
				for (final ResolveInfo app : activityList) {
					if ((app.activityInfo.name).contains("android.gm")) {
						final ActivityInfo activity = app.activityInfo;
						final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
						sharingIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						sharingIntent.setComponent(name);
						v.getContext().startActivity(sharingIntent);
						break;
					}
				}
			}
		});

		// Uses the same invite extras as the email button but picks the handler whose class name
		// contains "android.mms".
		smsInviteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, con.getResources().getString(R.string.invite_title));
				sharingIntent.putExtra(Intent.EXTRA_TEXT, con.getResources().getString(R.string.invite_body));
				PackageManager pm = v.getContext().getPackageManager();
				List<ResolveInfo> activityList = pm.queryIntentActivities( sharingIntent, 0);
				for (final ResolveInfo app : activityList) {
					if ((app.activityInfo.name).contains("android.mms")) {
						final ActivityInfo activity = app.activityInfo;
						final ComponentName name = new ComponentName( activity.applicationInfo.packageName, activity.name);
						sharingIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						sharingIntent
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						sharingIntent.setComponent(name);
						v.getContext().startActivity(sharingIntent);
						break;
					}
				}
			}
		});

		facebookBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initFaceShare();
			}
		});
		twitterBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initTwitterShare();
			}
		});
		foursquareBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initFoursquareShare();
			}
		});
	}

	/**
	 * Each friends button follows the same rule. A non-empty stored token for the network opens
	 * its friend list at once; otherwise that network's login runs, and its POST callback opens
	 * the list afterwards.
	 */
	private void initFaceShare() {
		shareType = SHARE_FACE;
		if (!PreferencesUtil.getString("FACEBOOK_TOKEN").equalsIgnoreCase("")) {
			startFacebookFriends();
		} else
			loginFace();
	}

	private void initFoursquareShare() {
		shareType = SHARE_FOURSQUARE;
		if (!PreferencesUtil.getString("FOURSQUARE_TOKEN")
				.equalsIgnoreCase("")) {
			startFoursquareFriends();
		} else
			loginFoursquare();
	}

	public void startTwitterFriends() {
		Intent loadIntent;
		loadIntent = new Intent(con, UserListActivity.class);
		loadIntent.putExtra("TYPE", UserListActivity.USER_INVITE);
		loadIntent.putExtra("HEADER", getString(R.string.twitter_friends));
		loadIntent.putExtra("URL", "http://social-app.example/api/users/invite/twitter");
		Activity activity = (Activity) con;
		// Inside a tab group the list is pushed onto the group under the EditProfileActivity key,
		// so it stays within the tab; otherwise it starts as a normal activity.
		if (activity.getParent() instanceof TabActivityGroup) {
			TabActivityGroup parentActivity = (TabActivityGroup) activity.getParent();
			parentActivity.push(EditProfileActivity.class.getSimpleName(), loadIntent);
		} else
			con.startActivity(loadIntent);
	}

	/**
	 * Same as startTwitterFriends, but for the Foursquare invite list and header.
	 */
	public void startFoursquareFriends() {
		Intent loadIntent;
		loadIntent = new Intent(con, UserListActivity.class);
		loadIntent.putExtra("TYPE", UserListActivity.USER_INVITE);
		loadIntent.putExtra("HEADER", getString(R.string.foursquare_friends));
		loadIntent.putExtra("URL", "http://social-app.example/api/users/invite/foursquare");
		Activity activity = (Activity) con;
		if (activity.getParent() instanceof TabActivityGroup) {
			TabActivityGroup parentActivity = (TabActivityGroup) activity.getParent();
			parentActivity.push(EditProfileActivity.class.getSimpleName(), loadIntent);
		} else
			con.startActivity(loadIntent);
	}

	/**
	 * Same as startTwitterFriends, but for the Facebook invite list and header.
	 */
	public void startFacebookFriends() {
		Intent loadIntent;
		loadIntent = new Intent(con, UserListActivity.class);
		loadIntent.putExtra("TYPE", UserListActivity.USER_INVITE);
		loadIntent.putExtra("HEADER", getString(R.string.facebook_friends));
		loadIntent.putExtra("URL", "http://social-app.example/api/users/invite/facebook");
		Activity activity = (Activity) con;
		if (activity.getParent() instanceof TabActivityGroup) {
			TabActivityGroup parentActivity = (TabActivityGroup) activity.getParent();
			parentActivity.push(EditProfileActivity.class.getSimpleName(), loadIntent);
		} else
			con.startActivity(loadIntent);
	}

	/**
	 * Twitter counterpart of initFaceShare; the check uses TWITTER_TOKEN.
	 */
	private void initTwitterShare() {
		shareType = SHARE_TWITTER;
		if (!PreferencesUtil.getString("TWITTER_TOKEN").equalsIgnoreCase("")) {
			startTwitterFriends();
		} else
			loginTwitter();
	}

	private void checkToken(User user) {
	}

	private void callWebServiceUser() {
		WebServiceClient.doGet("http://social-app.example/api/users/" + PreferencesUtil.getString("USER_ID"), new WebServiceCallbackUser());
	}

	private class WebServiceCallbackUser implements WebServiceClient.IWebserviceCallback {
		int direction;
		ByteArrayInputStream stream = null;

		@Override
		public void onResponseReceived(byte[] response) {
			stopProgress();
			stream = new ByteArrayInputStream(response);
			JSonParser json = new JSonParser();
			user = json.getUser(stream);
			checkToken(user);

		}

		@Override
		public void onError(Exception e) {
			LogUtil.logToast(e.getMessage());
		}
	}

	/**
	 * Shows a cancelable login dialog and, for the Facebook type, posts the connector's current
	 * access token to the connect endpoint. The callback dismisses the dialog.
	 */
	private void login(int type) {
		// A child of the tab group shows its dialog through the parent activity's window instead
		// of its own.
		if (getParent() instanceof TabActivityGroup) {
			dialog = ProgressDialog.show(getParent(), getResources().getString(R.string.dialog_login_title), getResources().getString(R.string.dialog_login_body));
		} else
			dialog = ProgressDialog.show(this, getResources().getString(R.string.dialog_login_title), getResources().getString(R.string.dialog_login_body));
		dialog.setCancelable(true);
		// Only the Facebook type sends a request from here.
		if (type == TYPE_LOGIN_FACEBOOK) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", facebookConnector.getFacebook().getAccessToken());
			WebServiceClient.doPost( "https://social-app.example/api/users/connect/facebook", params, new WebServiceCallbackFacebook());
		}
	}

	class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			parser.getPostResponse(response);
			if (dialog != null) {
				dialog.dismiss();
			}
			if (ownActivity.getParent() instanceof TabActivityGroup) {
				((TabActivityGroup) ownActivity.getParent()).finishActivityGroup();
			}
		}

		@Override
		public void onError(Exception e) {
			stopProgress();
			if (e instanceof ConnectException) {
				Activity activity = (Activity) con;
				if (activity.getParent() instanceof TabActivityGroup) {
					DialogUtil.showDialogNetworkDisabled(activity.getParent(),
							activity.getParent().getResources().getString(R.string.connection_error),
							activity.getParent().getResources().getString(R.string.error_header));
				} else
					DialogUtil.showDialogNetworkDisabled(con,
							con.getResources().getString(R.string.connection_error),
							con.getResources().getString(R.string.error_header));
			}
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}

	private class WebServiceCallbackFace implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;

		@Override
		public void onResponseReceived(byte[] response) {
			if (dialog != null)
				dialog.dismiss();
			stream = new ByteArrayInputStream(response);
			JSonParser json = new JSonParser();
			if (!json.getLoginResponse(stream)) {
				LogUtil.logToast(con.getString(R.string.error_login_face));
			}
		}

		@Override
		public void onError(Exception e) {
			if (dialog != null)
				dialog.dismiss();
			LogUtil.logToast(e.getMessage());
		}
	}

	/**
	 * After the server accepts the Facebook connect, it saves the share flag and the access token
	 * that was sent, which makes later taps skip login, then opens the friend list.
	 */
	class WebServiceCallbackFacebook implements WebServiceClient.IWebserviceCallback {

		@Override
		public void onResponseReceived(byte[] response) {

			JSonParser parser = new JSonParser();
			parser.getPostResponse(response);
			PreferencesUtil.putInt("FACEBOOK_SHARE", 1);
			// This reads the token from facebookConnector again, so it relies on the connector set
			// up by loginFace on this activity.
			PreferencesUtil.putString("FACEBOOK_TOKEN",
					facebookConnector.getFacebook().getAccessToken());
			if (dialog != null) {
				dialog.dismiss();
			}
			startFacebookFriends();
		}

		@Override
		public void onError(Exception e) {
			if (dialog != null)
				dialog.dismiss();
			LogUtil.logToast(e.getMessage());
		}

	}

	/**
	 * It stores the oauth_token from prefs as TWITTER_TOKEN, ticks the Twitter button and opens
	 * the Twitter friend list. On error, only the dialog closes and a toast shows.
	 */
	class WebServiceCallbackTwitter implements WebServiceClient.IWebserviceCallback {

		@Override
		public void onResponseReceived(byte[] response) {

			JSonParser parser = new JSonParser();
			parser.getPostResponse(response);
			PreferencesUtil.putInt("TWITTER_SHARE", 1);
			// prefs must already be assigned by loginTwitter by the time this response arrives.
			PreferencesUtil.putString("TWITTER_TOKEN", prefs
					.getString("oauth_token", ""));
			twitterBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.icon_checkbox_checked, 0);
			if (dialog != null) {
				dialog.dismiss();
			}
			startTwitterFriends();
		}

		@Override
		public void onError(Exception e) {
			if (dialog != null)
				dialog.dismiss();
			LogUtil.logToast(e.getMessage());
		}

	}

	/**
	 * It saves only the share flag because the token was already stored in onActivityResult before
	 * the request. It then ticks the button and opens the list.
	 */
	class WebServiceCallbackFoursquare implements WebServiceClient.IWebserviceCallback {

		@Override
		public void onResponseReceived(byte[] response) {

			JSonParser parser = new JSonParser();
			// The result of isValid is not checked, so any response the client delivers counts as
			// success.
			parser.isValid(response);
			PreferencesUtil.putInt("FOURSQUARE_SHARE", 1);
			foursquareBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.icon_checkbox_checked, 0);
			if (dialog != null) {
				dialog.dismiss();
			}
			startFoursquareFriends();
		}

		@Override
		public void onError(Exception e) {
			// not connected: the token stored before the request goes again
			PreferencesUtil.putString("FOURSQUARE_TOKEN", "");
			if (dialog != null)
				dialog.dismiss();
			LogUtil.logToast(e.getMessage());
		}

	}

	private FacebookConnector facebookConnector;
	private SessionEvents.AuthListener listener;

	/**
	 * The auth listener refers to this activity, so it is removed here once the screen is
	 * destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SessionEvents.removeAuthListener(listener);
	}

	/**
	 * It makes a new FacebookConnector on each call with the listed permissions. A valid session
	 * goes straight to the server connect; otherwise the interactive Facebook login runs first.
	 */
	public void loginFace() {
		facebookConnector = new FacebookConnector("YOUR_FACEBOOK_APP_ID",
				this, getApplicationContext(), new String[] { "offline_access",
						"email", "read_friendlists", "publish_stream" });

		if (facebookConnector.getFacebook().isSessionValid())
			login(TYPE_LOGIN_FACEBOOK);
		else {
			// the listener of an earlier tap goes: one listener, removed with the screen
			SessionEvents.removeAuthListener(listener);
			// On success the listener continues with the same server connect. A failure is
			// ignored, and the screen simply stays as it is.
			listener = new SessionEvents.AuthListener() {
				@Override
				public void onAuthSucceed() {
					login(TYPE_LOGIN_FACEBOOK);
				}

				@Override
				public void onAuthFail(String error) {
				}
			};
			SessionEvents.addAuthListener(listener);
			// The login result comes back through onActivityResult, which passes any code other
			// than 44 or 66 to authorizeCallback, and that leads to onAuthSucceed.
			facebookConnector.login();

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 44 is the Twitter request-token screen started by loginTwitter; RESULT_OK means the
		// OAuth token and secret are now in prefs.
		if (requestCode == 44) {
			if (resultCode == Activity.RESULT_OK) {
				// Both token and access_token carry the same oauth_token; secret carries
				// oauth_token_secret.
				twitter_token = prefs.getString("oauth_token", "");
				Map<String, String> params = new HashMap<String, String>();
				dialog = ProgressDialog.show(con, "",
						getString(R.string.please_wait_dialog), true);

				params.put("access_token", prefs.getString("oauth_token", ""));
				params.put("token", twitter_token);
				params.put("secret", prefs.getString("oauth_token_secret", ""));
				WebServiceClient.doPost("https://social-app.example/api/users/connect/twitter", params, new WebServiceCallbackTwitter());
			}
		} else if (requestCode == 66) {
			// Code 66 is FoursquareLoginActivity started by loginFoursquare; any result other than
			// RESULT_OK does nothing.
			if (resultCode == Activity.RESULT_OK) {
				String token = data.getStringExtra("token_id");
				// The prefix is removed so only the bare token is stored and posted:
				// "access_token=abc123" becomes "abc123".
				token = token.replace("access_token=", "");
				PreferencesUtil.putString("FOURSQUARE_TOKEN", token);

				Map<String, String> params = new HashMap<String, String>();
				params.put("token", token);
				dialog = ProgressDialog.show(con, "",
						getString(R.string.please_wait_dialog), true);
				WebServiceClient.doPost("https://social-app.example/api/users/connect/foursquare", params, new WebServiceCallbackFoursquare());
			}
		} else {
			// Any other request code is passed to the Facebook SDK so it can complete a login
			// started by facebookConnector.login.
			facebookConnector.getFacebook().authorizeCallback(requestCode, resultCode, data);
		}
	}

	/**
	 * Loads the default shared preferences into prefs and then either posts the stored OAuth
	 * credentials straight away or starts the request-token flow.
	 */
	public void loginTwitter() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			// If there are already stored credentials, the browser flow is skipped and the same
			// three parameters as the code-44 path are posted.
			if (TwitterUtils.isAuthenticated(prefs)) {
				Map<String, String> params = new HashMap<String, String>();
				dialog = ProgressDialog.show(con, "",
						getString(R.string.please_wait_dialog), true);
				params.put("access_token", prefs.getString("oauth_token", ""));
				params.put("token", prefs.getString("oauth_token", ""));
				params.put("secret", prefs.getString("oauth_token_secret", ""));
				WebServiceClient.doPost("https://social-app.example/api/users/connect/twitter", params, new WebServiceCallbackTwitter());
			} else {
				// The result arrives as request code 44 in onActivityResult.
				Intent i = new Intent(con, PrepareRequestTokenActivity.class);
				startActivityForResult(i, 44);
			}
		} catch (Exception e) {
			// Any exception along the way, including one thrown while showing the dialog or
			// starting the activity, is reported only as a connection error toast.
			Toast.makeText(con, R.string.connection_error, Toast.LENGTH_SHORT)
					.show();
		}
	}

	public void loginFoursquare() {

		Intent i = new Intent(con, FoursquareLoginActivity.class);
		startActivityForResult(i, 66);

	}

	/**
	 * Posts the stored Twitter credentials again when they are authenticated and the token is
	 * non-empty; otherwise it does nothing.
	 */
	public void updateLoginStatus() {
		if (TwitterUtils.isAuthenticated(prefs)) {
			twitter_token = prefs.getString("oauth_token", "");
			if (!twitter_token.equalsIgnoreCase("")) {
				Map<String, String> params = new HashMap<String, String>();
				dialog = ProgressDialog.show(con, "",
						getString(R.string.please_wait_dialog), true);
				params.put("access_token", prefs.getString("oauth_token", ""));
				params.put("token", twitter_token);
				params.put("secret", prefs.getString("oauth_token_secret", ""));
				WebServiceClient.doPost("https://social-app.example/api/users/connect/twitter", params, new WebServiceCallbackTwitter());
			}
		}
	}

	/** Reports touches that land on the view's right compound drawable. */
	public abstract class RightDrawableOnTouchListener implements
			View.OnTouchListener {
		/**
		 * The view's right compound drawable at construction time; one set later is not seen, and
		 * with none, every touch is passed on.
		 */
		Drawable drawable;
		/**
		 * A tolerance in pixels that widens the hit area on every side of the icon.
		 */
		private int fuzz = 10;

		/**
		 * getCompoundDrawables returns left, top, right and bottom, so index 2 is the right icon.
		 */
		public RightDrawableOnTouchListener(TextView view) {
			final Drawable[] drawables = view.getCompoundDrawables();
			if (drawables != null && drawables.length == 4)
				this.drawable = drawables[2];
		}

		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			// Only the initial press is tested, so moves and releases always return false.
			if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {
				final int x = (int) event.getX();
				final int y = (int) event.getY();
				final Rect bounds = drawable.getBounds();
				// For example, with getRight 400, an icon 40 wide, paddingRight 8 and fuzz 10, x
				// must lie from 350 to 402. With paddingTop 5, paddingBottom 5 and height 60, y
				// must lie from -5 to 65.
				if (x >= (v.getRight() - bounds.width() - fuzz)
						&& x <= (v.getRight() - v.getPaddingRight() + fuzz)
						&& y >= (v.getPaddingTop() - fuzz)
						&& y <= (v.getHeight() - v.getPaddingBottom() + fuzz)) {
					// The subclass result becomes the touch result, so returning true would
					// consume the touch before the EditText sees it.
					return onDrawableTouch(event);
				}
			}
			return false;
		}

		/**
		 * Called only for an initial press inside the icon area; the subclass decides whether the
		 * touch is consumed.
		 */
		public abstract boolean onDrawableTouch(final MotionEvent event);

	}
}
