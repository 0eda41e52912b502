/*
 * Presents the sign-in choice screen, where buttons open the login, registration or about screens
 * or start a Facebook login whose token is sent to the backend. onCreate logs out any earlier
 * Facebook session, so each visit starts without a cached one. In the Facebook flow, loginFace
 * registers an auth listener and starts the SDK, and onActivityResult hands the result to the SDK
 * and opens a progress dialog. A successful auth then calls login, and its WebServiceCallback
 * stores the token and either moves on through startHomeActivity or reports an error. The dialog,
 * isLogging and the connector are shared across these steps. Next screens are pushed into a
 * TabActivityGroup parent when there is one and started normally otherwise.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.App;
import com.jalvito.adapter.PostSignAdapter;
import com.jalvito.data.Post;
import com.jalvito.facebook.FacebookConnector;
import com.jalvito.facebook.SessionEvents;
import com.jalvito.image.ImageDisplayer;
import com.jalvito.image.ImageReceivedCallback;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.DialogUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WebServiceClient;
import com.facebook.android.Util;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignChooseActivity extends Activity implements ImageReceivedCallback, MenuBuilder.Callback {
	private static final String MSG = "Starpin the best local social media!";
	private static final String TAG = "Facebook to Starpin";
	/**
	 * TYPE_LOGIN and TYPE_REGISTER go into the "TYPE" extra for the next screen.
	 */
	public static final int TYPE_LOGIN = 1;
	public static final int TYPE_REGISTER = 2;
	/**
	 * The TYPE_LOGIN_* values are passed to login. They reuse the values 1 and 2 of TYPE_LOGIN and
	 * TYPE_REGISTER, so the two sets must not be compared with each other.
	 */
	public static final int TYPE_LOGIN_NORMAL = 1;
	public static final int TYPE_LOGIN_FACEBOOK = 2;
	public static final int TYPE_LOGIN_ANONYMOUS = 3;
	private Context con;
	private ProgressDialog dialog;
	// Facebook
	private FacebookConnector facebookConnector;
	// Post
	private List<Post> list;
	private ListView listView;
	private int counter;
	/**
	 * Set by loadData, so a call made while it is true sends no request.
	 */
	private boolean loading;
	/**
	 * Kept so the inner list callback can pass this activity to PostSignAdapter.
	 */
	private SignChooseActivity ownActivity;
	public int signType;
	/**
	 * Set when a login request starts and cleared when the backend rejects it or the request
	 * fails. onAuthSucceed checks it so one login doesn't post twice.
	 */
	private boolean isLogging;
	private SessionEvents.AuthListener authListener;
	private final Handler mFacebookHandler = new Handler();
	final Runnable mUpdateFacebookNotification = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(getBaseContext(), "Facebook updated !", Toast.LENGTH_LONG).show();
		}
	};

	
	@Override
	protected void onStart() {

		super.onStart();
		// Opens an analytics session for the time the screen is visible. onStop ends it, so the
		// two calls must stay paired.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	
	}

	@Override
	protected void onStop() {

		super.onStop();

		FlurryAgent.onEndSession(this);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		con = this;
		this.ownActivity = this;
		App.startingActivity.add(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sign_choose);
		facebookConnector = new FacebookConnector("YOUR_FACEBOOK_APP_ID", this, getApplicationContext(),
				new String[] { "offline_access", "email", "read_friendlists", "publish_stream" });
		// Logs out both the SDK session and the connector so a token from an earlier user is not
		// reused. The checked exceptions are only printed, and creation continues.
		try {
			facebookConnector.getFacebook().logout(con);
			facebookConnector.logout();
		
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		initListView();
		// Starts false so that the first auth success sends a request.
		isLogging = false;
		FlurryAgent.onPageView();
		FlurryAgent.logEvent(getClass().getSimpleName());
	}

	/**
	 * Sets isLogging before anything else so that later onAuthSucceed calls are ignored.
	 * showDialog is false when onActivityResult has already opened the dialog. Only
	 * TYPE_LOGIN_FACEBOOK sends a request, posting the current access token with
	 * WebServiceCallback handling the reply. Any other type only sets the flag and perhaps shows
	 * the dialog.
	 */
	private void login(int type, boolean showDialog) {
		isLogging = true;
		if(showDialog) {
			dialog = ProgressDialog.show(con, getResources().getString(R.string.dialog_login_title),
				getResources().getString(R.string.dialog_login_body));
			dialog.setCancelable(true);
		}
		if (type == TYPE_LOGIN_FACEBOOK) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", facebookConnector.getFacebook().getAccessToken());
			WebServiceClient.doPost("https://backend.example/api/users/connect/facebook", params, new WebServiceCallback());
		}
	}

	/**
	 * A non-empty stored Facebook token leads to the invite list, and an empty one to
	 * FindFriendsActivity. WebServiceCallback stores the token just before calling this, so after
	 * a Facebook login the first branch is taken unless the SDK token was empty.
	 */
	private void startHomeActivity() {
		if (!PreferencesUtil.getString("FACEBOOK_TOKEN").equalsIgnoreCase("")) {
			startFacebookFriends();
		} else {

			Activity activity = (Activity) con;
			Intent intent = new Intent(con, FindFriendsActivity.class);
			intent.putExtra("LOGIN", 1);
			// Inside a tab group the screen is pushed onto the group's stack under the class's
			// simple name, so it stays in the tab. Otherwise it starts as a normal activity.
			if (activity.getParent() instanceof TabActivityGroup) {
				TabActivityGroup parent = (TabActivityGroup) activity.getParent();
				parent.push(FindFriendsActivity.class.getSimpleName(), intent);
			} else {
				con.startActivity(intent);
			}

		}
	}
	/**
	 * Opens UserListActivity in invite mode, with a header and the endpoint it loads Facebook
	 * friends from. LOGIN is passed as 1, as on the other screens shown after a login.
	 */
	public void startFacebookFriends() {
		
		Intent intentManageUserList = new Intent(con, UserListActivity.class);
		intentManageUserList.putExtra("TYPE", UserListActivity.USER_INVITE);
		intentManageUserList.putExtra("HEADER", getString(R.string.facebook_friends));
		intentManageUserList.putExtra("URL", "https://backend.example/api/users/invite/facebook");
		intentManageUserList.putExtra("LOGIN", 1);
		Activity activity = (Activity) con;
		if (activity.getParent() instanceof TabActivityGroup) {
			TabActivityGroup parent = (TabActivityGroup) activity.getParent();
			parent.push(EditProfileActivity.class.getSimpleName(), intentManageUserList);
		} else {
			con.startActivity(intentManageUserList);
		}
		
	}

	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the Facebook authorization result back to the SDK. The dialog below opens for
		// a successful result and is dismissed by WebServiceCallback.
		facebookConnector.getFacebook().authorizeCallback(requestCode, resultCode, data);
		// A cancelled or failed result returns before the dialog opens, so no dialog is left
		// waiting for a reply that never comes.
		if (resultCode != RESULT_OK)
			return;
		dialog = ProgressDialog.show(con, getResources().getString(R.string.dialog_login_title),
				getResources().getString(R.string.dialog_login_body));
		dialog.setCancelable(true);
	}

	/**
	 * A still-valid session has its token, expiry and cookies cleared so the SDK asks for
	 * authorization again instead of reusing it. Failures while clearing cookies are ignored.
	 */
	public void loginFace() {
		if (facebookConnector.getFacebook().isSessionValid()) {
			facebookConnector.getFacebook().setAccessToken(null);
			facebookConnector.getFacebook().setAccessExpires(0L);
			try {
				Util.clearCookies(this);

			} catch (Exception e) {
			}

		}
		// The listener of an earlier call is replaced, and removed with the screen. isLogging keeps
		// repeated successes from sending a second request. The dialog is skipped because
		// onActivityResult already shows one.
		SessionEvents.removeAuthListener(authListener);
		authListener = new SessionEvents.AuthListener() {

			@Override
			public void onAuthSucceed() {
				if(!isLogging) {
					login(TYPE_LOGIN_FACEBOOK, false);
				}
			}

			@Override
			public void onAuthFail(String error) {
			
			}
		};
		SessionEvents.addAuthListener(authListener);
		// The SDK result arrives through onActivityResult and then reaches the listener above.
		facebookConnector.login();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the listener stops auth events from calling into a destroyed activity.
		SessionEvents.removeAuthListener(authListener);
	}

	/**
	 * Logs out of the SDK with the application context. Exceptions are printed and otherwise
	 * ignored.
	 */
	private void clearCredentialsFacebook() {
		try {
			facebookConnector.getFacebook().logout(getApplicationContext());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The single View parameter matches the signature Android requires for onClick handlers
	 * declared in a layout. TYPE_LOGIN tells LoginActivity to log in rather than register.
	 */
	public void onClickSignIn(View sender) {
		LogUtil.logD("SIGN IN");
		Intent intent = new Intent(SignChooseActivity.this, LoginActivity.class);
		intent.putExtra("TYPE", TYPE_LOGIN);
		startActivity(intent);
	}

	public void onClickFacebook(View sender) {
		LogUtil.logD("Login Facebook");
		loginFace();
	}
	public void onClickAbout(View sender) {
		Intent intentAbout = new Intent(con, AboutActivity.class);
		startActivity(intentAbout);
	}

	public void onClickSignUp(View sender) {
		LogUtil.logD("SIGN UP");
		Intent intent = new Intent(SignChooseActivity.this, RegisterActivity.class);
		intent.putExtra("TYPE", TYPE_REGISTER);
		startActivity(intent);
	}

	private void initListView() {
	}

	/**
	 * Asks for at most 5 posts within a distance of 5000 around the point.
	 */
	public void loadData(GeoPoint mapCenter) {
		if (!loading) {
			loading = true;
			callWebService(mapCenter, 5, 5000);

		}
	}

	/**
	 * The device location stored in App is preferred, and mapCenter is used only when there is
	 * none. Its microdegree integers are divided by 1E6, so 12345678 becomes 12.345678.
	 */
	private void callWebService(GeoPoint mapCenter, int limit, int distance) {
		double latitude, longitude;
		if (App.getLocation() != null) {
			latitude = App.getLocation().getLatitude();
			longitude = App.getLocation().getLongitude();
		} else {
			latitude = ((double) mapCenter.getLatitudeE6()) / 1E6;
			longitude = ((double) mapCenter.getLongitudeE6()) / 1E6;
		}
		String url = "http://backend.example/api/posts?lat=" + latitude + "&lon=" + longitude + "&distance="
				+ distance + "&limit=" + limit;
		WebServiceClient.doGet(url, new WebServiceCallbackList());
	}

	// Load data to List
	private class WebServiceCallbackList implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;

		public WebServiceCallbackList() {
		}

		@Override
		public void onResponseReceived(byte[] response) {
			// The double cast turns the parser's returned list into a List<Post>. The posts are
			// then shown through PostSignAdapter with the dividers removed.
			stream = new ByteArrayInputStream(response);
			JSonParser jSonParser = new JSonParser();
			list = (List<Post>) (List) jSonParser.getInstagramPost(stream);
			listView.setDivider(null);
			listView.setDividerHeight(0);
			PostSignAdapter psa = new PostSignAdapter(con, ownActivity, list);
			listView.setAdapter(psa);
		}

		@Override
		public void onError(Exception exception) {
		}
	}

	@Override
	public void onImageReceived(ImageDisplayer imageDisplayer) {
		// The displayer is a Runnable and is run on the UI thread, where views may be changed.
		runOnUiThread(imageDisplayer);
	}

	@Override
	public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
	
		// Returning false reports the item as not handled.
		return false;
	}

	@Override
	public void onMenuModeChange(MenuBuilder menuBuilder) {
		
		
	}
	// Callback for the Facebook login request
			private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
				ByteArrayInputStream stream = null;

				public WebServiceCallback() {
				}

				/**
				 * The dialog is dismissed whatever the outcome, and the token is stored before the
				 * backend reply is checked. A true getLoginResponse moves on. A false one shows an
				 * error and clears isLogging so the user can try again, while the stored token
				 * stays.
				 */
				@Override
				public void onResponseReceived(byte[] response) {
				
					if(dialog != null)
						dialog.dismiss();
					PreferencesUtil.putString("FACEBOOK_TOKEN", facebookConnector.getFacebook().getAccessToken());
				
					stream = new ByteArrayInputStream(response);
					JSonParser jSonParser = new JSonParser();
						if (jSonParser.getLoginResponse(stream)) {							
							startHomeActivity();	
						} else {
							LogUtil.logToast(con.getString(R.string.error_login));
							isLogging = false;
						}
				}

				/**
				 * A ConnectException shows the network dialog, using the tab group parent's
				 * context when there is one. Every error then dismisses the dialog, clears
				 * isLogging and shows the exception message as a toast.
				 */
				@Override
				public void onError(Exception exception) {
					loading = false;
					if (exception instanceof ConnectException) {

						if (((Activity) con).getParent() instanceof TabActivityGroup) {
							DialogUtil.showDialogNetworkDisabled(((Activity) con).getParent(), ((Activity) con).getParent()
									.getResources().getString(R.string.connection_error), ((Activity) con).getParent()
									.getResources().getString(R.string.error_header));
						} else {
							DialogUtil.showDialogNetworkDisabled(con, con.getResources().getString(R.string.connection_error),
									con.getResources().getString(R.string.error_header));
						}
					}
					if(dialog != null)
						dialog.dismiss();
					isLogging = false;
					LogUtil.logToast(exception.getMessage());
					
			
				}
			}
	

	
}
