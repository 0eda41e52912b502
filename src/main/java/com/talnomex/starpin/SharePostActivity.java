/*
 * Builds a screen for composing a post about a photo or video at a place, and for choosing which
 * networks (Facebook, Twitter, Foursquare) the post is shared to. onCreate reads the image path,
 * an optional video path, and either a place id or a place name with microdegree coordinates from
 * the intent. initHeader then wires the header send button, and initGui wires the three network
 * toggles. Each toggle's state is an int in PreferencesUtil where -1 means off, and a non-empty
 * stored token means the network is connected; tapping a toggle with no token starts that
 * network's login. Login results come back through onActivityResult or the Facebook auth listener
 * and are posted to a connect endpoint, and the matching callback turns the toggle on and
 * dismisses the shared progress dialog.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalvito.data.User;
import com.jalvito.facebook.FacebookConnector;
import com.jalvito.facebook.SessionEvents;
import com.jalvito.parser.JSonParser;
import com.jalvito.twitter.TwitterUtils;
import com.jalvito.util.LogUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class SharePostActivity extends Activity {

	/**
	 * Login type codes. login only has a branch for TYPE_LOGIN_FACEBOOK, and TwitterHandler
	 * compares currentLoginType with TYPE_LOGIN_TWITTER.
	 */
	public final static int TYPE_LOGIN_FACEBOOK = 2;
	public final static int TYPE_LOGIN_TWITTER = 3;
	public final static int TYPE_LOGIN_FOURSQUARE = 4;
	
	/**
	 * One progress dialog shared by every login and upload step. Each callback dismisses whatever
	 * dialog the field holds when it runs, so a newer show replaces the one older callbacks would
	 * close.
	 */
	private ProgressDialog dialog;
	private Context con ;
	ImageButton img;
	private ImageButton radiusBtn,backBtn ;
	private EditText captionEdit;
	private FacebookConnector facebookConnector;
	private SessionEvents.AuthListener listener;
	private final Handler mFacebookHandler = new Handler();
	private User user;

	private Button  facebookBtn,foursquareBtn,twitterBtn,sendBtn;
	
	/**
	 * shareType values, set by each toggle handler before it may start a login.
	 */
	public static int SHARE_FACE=1,SHARE_TWITTER=2,SHARE_FOURSQUARE=3;
	private int shareType;
	private SharedPreferences prefs;
	/**
	 * Path of the image file, decoded for the preview and uploaded with the post.
	 */
	String fileUrl ;
	SharePostActivity ownActivity;
	String placeId,placeName;
	private String name ;
	/**
	 * lat and lon are integer microdegrees from the intent, and latD and lonD are the degree
	 * values sent to the server. They are filled only when no place id arrives.
	 */
	int lat,lon;
	double latD,lonD;
	private Button logoBtn;
	private ImageButton refreshBtn; 
	private static final String TAG = "Facebook to Localo";
	private static final String MSG = "Localo the best local social media!";
	/**
	 * An empty string means there is no video. onCreate turns a null extra into "" so the
	 * equalsIgnoreCase checks never run on null.
	 */
	private String videoUrl = "";
	private String twitter_token;
	/**
	 * Static, so it is shared by every instance of this activity. Its handleMessage only acts
	 * while currentLoginType equals TYPE_LOGIN_TWITTER.
	 */
	public static TwitterHandler twitterHandler;
	public int currentLoginType;

	@Override
	protected void onStart()
	{
		super.onStart();
		// The session opened here is ended in onStop, so it covers the period the screen is
		// visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Spins the header refresh button and blocks taps on it while work runs. stopProgress undoes
	 * both steps.
	 */
	private void startProgress(){
		refreshBtn.startAnimation(AnimationUtils.loadAnimation(con, R.anim.rotate));
		refreshBtn.setClickable(false);
	}

	private void stopProgress(){
		refreshBtn.clearAnimation();
		refreshBtn.setClickable(true);
	}
	
	/**
	 * Shows a long confirmation toast. It is shaped as a Runnable so a Handler such as
	 * mFacebookHandler can run it on the UI thread.
	 */
	final Runnable mUpdateFacebookNotification = new Runnable() {
		public void run() {
			Toast.makeText(getBaseContext(),"Facebook updated !", Toast.LENGTH_LONG).show();
		}
	};
	
	
	/**
	 * Looks up the header views in the given activity and hides the filter and radius buttons. It
	 * turns the refresh button into the send button and sets up the back button from the FIRST
	 * extra.
	 */
	public void initHeader(Activity activity){
		activity.setTheme(R.style.Theme_Sherlock_Light);

    	LinearLayout controlButtonsLayout;
		controlButtonsLayout = (LinearLayout) activity.findViewById(R.id.header_layout_control_btn);
		backBtn = (ImageButton)activity.findViewById(R.id.header_btn_back);
		refreshBtn = (ImageButton)activity.findViewById(R.id.header_btn_refresh);
		logoBtn = (Button)activity.findViewById(R.id.header_btn_logo);
		radiusBtn = (ImageButton)activity.findViewById(R.id.header_btn_radius);
		ImageButton filterBtn = (ImageButton)activity.findViewById(R.id.header_btn_filters);
		filterBtn.setVisibility(View.GONE);
		logoBtn.setBackgroundDrawable(null);
		logoBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		// The refresh button doubles as the send button, which is why startProgress and
		// stopProgress animate it.
		refreshBtn.setImageDrawable(con.getResources().getDrawable(R.drawable.icon_send));

		refreshBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled at once so repeated taps do not build several results.
				// WebServiceCallback.onError re-enables refreshBtn.
				v.setEnabled(false);
				Toast.makeText(con, R.string.toast_sending_post, Toast.LENGTH_LONG).show();
				Map<String, String> params = new HashMap<String, String>();

					// A known place is sent by id alone. Otherwise the server gets degrees plus
					// the free place name; for example, LAT 45123456 becomes lat "45.123456".
					if(placeId!=null){
						params.put("place_id", placeId);}
					else {
						params.put("lat", String.valueOf( latD));
						params.put("lon", String.valueOf(lonD));
						params.put("place_name", placeName);
					}

					// Each network flag is sent as "1" whenever its stored state is anything other
					// than -1.
					if (PreferencesUtil.getInt("FACEBOOK_SHARE") != -1)
					{
						params.put("facebook", String.valueOf(1));
					}
					if (PreferencesUtil.getInt("TWITTER_SHARE") != -1)
					{
						params.put("twitter", String.valueOf(1));
					}
					if (PreferencesUtil.getInt("FOURSQUARE_SHARE") != -1)
					{
						params.put("foursquare", String.valueOf(1));
					}
					params.put("title", captionEdit.getText().toString());
					// media_type is "0" for a photo-only post and "1" when a video path is
					// present.
					if (videoUrl.equalsIgnoreCase("")){
						params.put("media_type", "0");
					} else {
						params.put("media_type", "1");
					}
					
					//hand the post parameters back to the parent group
		        		if (ownActivity.getParent() instanceof TabActivityGroup) {   
		        			// Nothing is uploaded here. The keyboard is hidden, then the parent
		        			// group receives the params map, the image path and (only when set)
		        			// the video path, and finishes the activity group with RESULT_OK.
		        			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		        			Intent resultIntent = new Intent();
		        			// The cast to HashMap lets the map go into the intent as a
		        			// Serializable extra.
		        			resultIntent.putExtra("params", (HashMap)params);
		        			resultIntent.putExtra("file_url", fileUrl);
		        			if (!videoUrl.equalsIgnoreCase("")){
		        				resultIntent.putExtra("video_url", videoUrl);
		        			}		  
		        			((TabActivityGroup)ownActivity.getParent()).finishActivityGroupWithResult(RESULT_OK, resultIntent);
		        		}
		        	
				}
		});

		radiusBtn.setVisibility(View.GONE);

		// When the FIRST extra is 1, the back button is hidden and no title is set. Any other
		// value, including a missing extra (-1), shows the header title and a back button that
		// finishes this screen.
		if (activity.getIntent().getIntExtra("FIRST",-1)== 1){
			backBtn.setVisibility(View.GONE);
		}else{
			logoBtn.setText(name!=null?name:"");
			backBtn.setVisibility(View.VISIBLE);
			backBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
					
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// con and ownActivity both point to this activity, so anonymous listeners and callbacks
		// can reach it.
		con=this;
		ownActivity = this;
		name = getString(R.string.share_post_header);
		// requestWindowFeature must run before setContentView, because the framework rejects
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		fileUrl = getIntent().getStringExtra("URL");
		videoUrl = getIntent().getStringExtra("VIDEO_URL");
		if (videoUrl ==null){
			videoUrl="";
		}
		// A null place id switches to coordinate mode. Missing LAT or LON extras default to 0,
		// which gives 0.0 degrees.
		placeId = getIntent().getStringExtra("PLACE_ID");
		if (placeId==null){
			placeName = getIntent().getStringExtra("PLACE_NAME");
			// coordinates arrive in microdegrees
			lat = getIntent().getIntExtra("LAT", 0);
			lon = getIntent().getIntExtra("LON", 0);
			latD = (double)lat/1000000;
			lonD = (double)lon/1000000;
		}
		// The layout must be set before initHeader and initGui look up views, and name must
		// already be set because initHeader uses it as the title.
		setContentView(R.layout.share_post);		
		initHeader(this);
		initGui();
		FlurryAgent.onPageView();

		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}	
	@Override
	protected void onPause () {
		super.onPause();
		// Hides the soft keyboard whenever the screen loses focus. captionEdit's window token
		// identifies the window that owns the keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(captionEdit.getWindowToken(), 0);
		
	}
	private void initGui() {

		captionEdit = (EditText)findViewById(R.id.share_post_caption);
		img = (ImageButton)findViewById(R.id.share_post_image);
		// BitmapFactory.decodeFile returns null when the path cannot be decoded, and the preview
		// then shows no image.
		Bitmap bmp = BitmapFactory.decodeFile(fileUrl);         
		img.setImageBitmap(bmp);        

		facebookBtn = (Button)findViewById(R.id.share_facebook_btn);
        twitterBtn = (Button)findViewById(R.id.share_twitter_btn);
        foursquareBtn = (Button)findViewById(R.id.share_foursquare_btn);
        
        // The toggles start checked from the stored states, so choices carry over between visits
        // to this screen.
        if (PreferencesUtil.getInt("FACEBOOK_SHARE") != -1) {
        	facebookBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_checkbox_checked, 0);
        }
		if (PreferencesUtil.getInt("TWITTER_SHARE") != -1) {
			twitterBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_checkbox_checked, 0);
		}
		if (PreferencesUtil.getInt("FOURSQUARE_SHARE") != -1) {
			foursquareBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_checkbox_checked, 0);
		}
		
	    
        
        facebookBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				initFaceShare();
			}
        });
        
        twitterBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				initTwitterShare();
			}
        });
        
        foursquareBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				initFoursquareShare();
			}
        });
	}

	/**
	 * With a stored Facebook token, a tap flips FACEBOOK_SHARE between 1 and -1 and swaps the
	 * checkbox drawable. With an empty token it starts the Facebook login instead, and the toggle
	 * turns on only after the server connect call answers.
	 */
	private void initFaceShare(){
		shareType = SHARE_FACE;
        if(!PreferencesUtil.getString("FACEBOOK_TOKEN").equalsIgnoreCase("")){
        	int state = PreferencesUtil.getInt("FACEBOOK_SHARE");
        	if (state == -1)
        	{
        		PreferencesUtil.putInt("FACEBOOK_SHARE", 1);
        		facebookBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_checkbox_checked, 0);
        	}
        	else
        	{
        		PreferencesUtil.putInt("FACEBOOK_SHARE", -1);
        		facebookBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_checkbox_unchecked, 0);
        	}
        }
        else{	
        	loginFace();
        }
	}
	
	/**
	 * Same toggle pattern for Foursquare, keyed on FOURSQUARE_TOKEN and FOURSQUARE_SHARE. Without
	 * a token it opens the Foursquare login screen.
	 */
	private void initFoursquareShare(){
		shareType = SHARE_FOURSQUARE;


			if(!PreferencesUtil.getString("FOURSQUARE_TOKEN").equalsIgnoreCase("")){
				int state = PreferencesUtil.getInt("FOURSQUARE_SHARE");
	        	if (state == -1)
	        	{
	        		PreferencesUtil.putInt("FOURSQUARE_SHARE", 1);
	        		foursquareBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_checkbox_checked, 0);
	        	}
	        	else
	        	{
	        		PreferencesUtil.putInt("FOURSQUARE_SHARE", -1);
	        		foursquareBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_checkbox_unchecked, 0);
	        	}
			}
			else{
				loginFoursquare();
			}

	}
	
	/**
	 * Same toggle pattern for Twitter, keyed on TWITTER_TOKEN and TWITTER_SHARE. Without a token
	 * it starts loginTwitter.
	 */
	private void initTwitterShare(){
		shareType = SHARE_TWITTER;

			if(!PreferencesUtil.getString("TWITTER_TOKEN").equalsIgnoreCase("")){
				int state = PreferencesUtil.getInt("TWITTER_SHARE");
	        	if (state == -1)
	        	{
	        		PreferencesUtil.putInt("TWITTER_SHARE", 1);
	        		twitterBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_checkbox_checked, 0);
	        	}
	        	else
	        	{
	        		PreferencesUtil.putInt("TWITTER_SHARE", -1);
	        		twitterBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_checkbox_unchecked, 0);
	        	}
			}
			else{
				loginTwitter();
			}
	}
	
	private void checkToken(User user){
    }
    
	/**
	 * Fetches the user stored under USER_ID. WebServiceCallbackUser parses the reply and passes it
	 * on to checkToken.
	 */
	private void callWebServiceUser(){
        //get user info
		WebServiceClient.doGet("http://social.example/api/users/" + PreferencesUtil.getString("USER_ID") , new WebServiceCallbackUser());
    }

	/**
	 * Shows a cancelable login dialog. For Facebook it then sends the connector's access token to
	 * the connect endpoint, and WebServiceCallbackFacebook handles the reply. facebookConnector
	 * must already exist, as loginFace makes sure before calling.
	 */
	private void login(int type) {
		
		dialog = ProgressDialog.show(SharePostActivity.this, getResources().getString(R.string.dialog_login_title), getResources().getString(R.string.dialog_login_body));
		dialog.setCancelable(true);
	    if(type == TYPE_LOGIN_FACEBOOK)
	    {
	    	Map<String, String> params = new HashMap<String, String>();
	    	params.put("token", facebookConnector.getFacebook().getAccessToken());
	    	WebServiceClient.doPost("https://social.example/api/users/connect/facebook", params, new WebServiceCallbackFacebook());
	    }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the auth listener so SessionEvents no longer holds a listener that refers to
		// this destroyed activity.
		SessionEvents.removeAuthListener(listener);
	}

	/**
	 * Builds a new connector on every call with the listed permissions. If the session is already
	 * valid it goes straight to login; otherwise it registers a listener and opens the Facebook
	 * login, and login runs once auth succeeds.
	 */
	public void loginFace(){
		facebookConnector = new FacebookConnector("YOUR_FACEBOOK_APP_ID", this, 
           getApplicationContext(), new String[] {"offline_access","email","read_friendlists","publish_stream"});
		if( facebookConnector.getFacebook().isSessionValid() )
		{
			login(TYPE_LOGIN_FACEBOOK);
		}
		else 
		{
			// the listener of an earlier tap goes: one listener, removed with the screen
			SessionEvents.removeAuthListener(listener);
			listener = new SessionEvents.AuthListener()
			{
				@Override
				public void onAuthSucceed() {
					login(TYPE_LOGIN_FACEBOOK);
				}

				@Override
				public void onAuthFail(String error) {
				}
			};
			SessionEvents.addAuthListener(listener);
			// The auth result comes back through onActivityResult's default branch, which passes
			// it to authorizeCallback.
			facebookConnector.login();
		}
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes 44 and 66 come from loginTwitter and loginFoursquare. Those activities are
		// started on the parent, so the parent activity receives the result first and this method
		// sees it only when the parent passes it on.
		switch(requestCode)
		{
			case 44:
				if (resultCode == RESULT_OK){
					// prefs was set by loginTwitter before request 44 started. Both token and
					// access_token carry the same oauth_token value, and secret carries
					// oauth_token_secret.
					twitter_token=prefs.getString("oauth_token", "");
					dialog = ProgressDialog.show(con, "",getString(R.string.please_wait_dialog), true);
	    			Map<String, String> params = new HashMap<String, String>();
			    	params.put("access_token", prefs.getString("oauth_token",""));
					params.put("token", twitter_token);
					params.put("secret", prefs.getString("oauth_token_secret", ""));
			    	WebServiceClient.doPost("https://social.example/api/users/connect/twitter", params, new WebServiceCallbackTwitter());
				}
		        break;
		    case 66: 
		    	if (resultCode == RESULT_OK){   

		    		// Strips the "access_token=" prefix, so "access_token=abc" becomes "abc". The
		    		// token is stored before the connect call, and
		    		// WebServiceCallbackFoursquare.onError clears it again if the call fails.
		    		String token = data.getStringExtra("token_id").replace("access_token=", "");
		    		PreferencesUtil.putString("FOURSQUARE_TOKEN", token);
		    		Map<String, String> params = new HashMap<String, String>();
					params.put("token", token);
					dialog = ProgressDialog.show(con, "", getString(R.string.please_wait_dialog), true);
					WebServiceClient.doPost("https://social.example/api/users/connect/foursquare", params, new WebServiceCallbackFoursquare());
		    	}
		    	break;
		    default: 
		    	// Any other request code is treated as the Facebook auth result.
		    	facebookConnector.getFacebook().authorizeCallback(requestCode, resultCode, data);
	    	
		} 
	}
	public void loginTwitter()
	{
		// Sets prefs, which onActivityResult's request-44 branch, updateLoginStatus and
		// WebServiceCallbackTwitter all read later.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		try {
			// When already authenticated, the request-token screen is skipped and the stored
			// tokens are connected directly.
			if (TwitterUtils.isAuthenticated(prefs)){
				dialog = ProgressDialog.show(con, "",getString(R.string.please_wait_dialog), true);
				Map<String, String> params = new HashMap<String, String>();
		    	params.put("access_token", prefs.getString("oauth_token",""));
				params.put("token", prefs.getString("oauth_token",""));
				params.put("secret", prefs.getString("oauth_token_secret", ""));
		    	WebServiceClient.doPost("https://social.example/api/users/connect/twitter", params, new WebServiceCallbackTwitter());
			}else{
				Intent i = new Intent(con, PrepareRequestTokenActivity.class);
				getParent().startActivityForResult(i, 44);
			}
		} catch (Exception e) {
			Toast.makeText(con, R.string.connection_error, Toast.LENGTH_SHORT).show();
		}

	}

	public void loginFoursquare()
	{
		Intent i = new Intent(con, FoursquareLoginActivity.class);
		getParent().startActivityForResult(i, 66);
	}

	/**
	 * Repeats the Twitter connect call when TwitterUtils reports authenticated and the stored
	 * oauth_token is non-empty. It reads prefs, which loginTwitter sets.
	 */
	public void updateLoginStatus() {
		if (TwitterUtils.isAuthenticated(prefs)){
			twitter_token=prefs.getString("oauth_token", "");
			if(!twitter_token.equalsIgnoreCase("")){
				dialog = ProgressDialog.show(con, "",getString(R.string.please_wait_dialog), true);
				Map<String, String> params = new HashMap<String, String>();
		    	params.put("access_token", prefs.getString("oauth_token",""));
				params.put("token", twitter_token);
				params.put("secret", prefs.getString("oauth_token_secret", ""));
		    	WebServiceClient.doPost("https://social.example/api/users/connect/twitter", params, new WebServiceCallbackTwitter());
			}
		}
	}
	
	/**
	 * Reacts to every message the same way, ignoring its content, and only while currentLoginType
	 * is TYPE_LOGIN_TWITTER.
	 */
	public class TwitterHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if(currentLoginType == TYPE_LOGIN_TWITTER)
				updateLoginStatus();
		}
	}

	/**
	 * Handles a login reply: it dismisses the dialog, then parses the reply with getLoginResponse
	 * and toasts the Facebook login error when that returns false.
	 */
	private class WebServiceCallbackFace implements IWebserviceCallback {
		ByteArrayInputStream stream = null;

		public WebServiceCallbackFace() {}

		public void onResponseReceived(byte[] response) {
			if(dialog != null)
				dialog.dismiss();
			stream =  new ByteArrayInputStream(response);
			JSonParser parser = new JSonParser();
			if(!parser.getLoginResponse(stream)){
				LogUtil.logToast(((con.getString(R.string.error_login_face))));
			}
		}

		public void onError(Exception exception) {
			if(dialog != null)
				dialog.dismiss();
			LogUtil.logToast( exception.getMessage());
		}		
	}
	
	/**
	 * Handles the reply of callWebServiceUser. It stops the header spinner, parses the reply into
	 * the user field and hands it to checkToken.
	 */
	private class WebServiceCallbackUser implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		int direction;

		public WebServiceCallbackUser() {}

		public void onResponseReceived(byte[] response) {

			stopProgress();
			stream =  new ByteArrayInputStream(response);
			JSonParser parser = new JSonParser();
			user = parser.getUser(stream);
			checkToken(user);
		}

		public void onError(Exception exception) {
			LogUtil.logToast( exception.getMessage());
		}		
	}
	
	/**
	 * Handles the reply of a post upload. A reply that getPostResponse rejects is turned into an
	 * exception, so a rejection and a network failure share the same error path.
	 */
	class WebServiceCallback implements IWebserviceCallback {

		public WebServiceCallback()
		{
		}

		@Override
		public void onResponseReceived(byte[] response) {
			try {
				JSonParser parser = new JSonParser();
				if (!parser.getPostResponse(response))
					throw new Exception("The post was not accepted");
				if (dialog != null){
					dialog.dismiss();
				}
				// On success the whole parent activity group is finished, not just this screen.
				if (ownActivity.getParent() instanceof TabActivityGroup) {   
					((TabActivityGroup)ownActivity.getParent()).finishActivityGroup();
				}	

			} catch (Exception e) 
			{
				onError(e);
			}
		}

		@Override
		public void onError(Exception exception) {
			// Re-enables the send button and clears the spinner before offering a retry.
			stopProgress();
			refreshBtn.setEnabled(true);

			if (dialog != null){
				dialog.dismiss();
			}

			stopProgress();	
			if(((Activity)con).getParent() instanceof TabActivityGroup){
				// The retry dialog is shown only when the parent is a TabActivityGroup, and it is
				// built on the parent with the parent's resources. Otherwise the error only resets
				// the header.
				final WarningDialog dialogW = new WarningDialog((TabActivityGroup) SharePostActivity.this.getParent(),((Activity)con).getParent().getResources().getString(R.string.connection_error),true,true);
				dialogW.show();
				dialogW.setTitle(((Activity)con).getParent().getResources().getString(R.string.error_header));				
				dialogW.setOkButtonText(((Activity)con).getParent().getResources().getString(R.string.retry));
				dialogW.setOkButtonOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Retry rebuilds the same parameters as the send button but uploads them
						// here directly, instead of returning them to the parent group.
						startProgress();
						dialogW.dismiss();
						v.setEnabled(false);
						Toast.makeText(con, R.string.toast_sending_post, Toast.LENGTH_LONG).show();
						Map<String, String> params = new HashMap<String, String>();
						
						if(placeId!=null){
							params.put("place_id", placeId);}
							else {
								params.put("lat", String.valueOf( latD));
								params.put("lon", String.valueOf(lonD));
								params.put("place_name", placeName);
							}
							
							if (PreferencesUtil.getInt("FACEBOOK_SHARE") != -1)
							{
								params.put("facebook", String.valueOf(1));
							}
							if (PreferencesUtil.getInt("TWITTER_SHARE") != -1)
							{
								params.put("twitter", String.valueOf(1));
							}
							if (PreferencesUtil.getInt("FOURSQUARE_SHARE") != -1)
							{
								params.put("foursquare", String.valueOf(1));
							}
							params.put("title", captionEdit.getText().toString());
							if (videoUrl.equalsIgnoreCase("")){
								params.put("media_type", "0");
							} else {
								params.put("media_type", "1");
							}
							// Kept in the shared dialog field so the new WebServiceCallback can
							// dismiss it.
							dialog = ProgressDialog.show(con, 
									getResources().getString(R.string.dialog_sending_post),getResources().getString(R.string.dialog_login_body));

							getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(captionEdit.getWindowToken(), 0);
					        // Photo-only posts send the image path. With a video, the video path
					        // is passed before the image path. Each retry gets a fresh
					        // WebServiceCallback, so a further failure offers another retry.
					        if (videoUrl.equalsIgnoreCase("")){
					        	WebServiceClient.doPost("https://social.example/api/posts", params, fileUrl, new WebServiceCallback());
					        } else {
					        	WebServiceClient.doPost("https://social.example/api/posts", params, videoUrl, fileUrl, new WebServiceCallback());
					        }
						}
					});
				}

		}
	}
	
	/**
	 * Handles the Twitter connect reply. Any reply, whatever getPostResponse returns, turns
	 * TWITTER_SHARE on and stores oauth_token as TWITTER_TOKEN, so later taps toggle instead of
	 * logging in.
	 */
	class WebServiceCallbackTwitter implements IWebserviceCallback {

		public WebServiceCallbackTwitter()
		{
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			parser.getPostResponse(response);
			PreferencesUtil.putInt("TWITTER_SHARE", 1);
			PreferencesUtil.putString("TWITTER_TOKEN", prefs.getString("oauth_token", ""));
			twitterBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_checkbox_checked, 0);
			if(dialog != null)
				dialog.dismiss();
		}

		@Override
		public void onError(Exception exception) {
			if(dialog != null)
				dialog.dismiss();
			Toast.makeText(con, R.string.connection_error, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Handles the Foursquare connect reply. The token was already stored by onActivityResult, and
	 * any reply switches FOURSQUARE_SHARE on and checks the button.
	 */
	class WebServiceCallbackFoursquare implements IWebserviceCallback {

		public WebServiceCallbackFoursquare()
		{
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			parser.isValid(response);
			PreferencesUtil.putInt("FOURSQUARE_SHARE", 1);
			foursquareBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_checkbox_checked, 0);
			if(dialog != null)
				dialog.dismiss();
		}

		@Override
		public void onError(Exception exception) {
			// Clearing the token makes the next tap on the Foursquare button open the login screen
			// again.
			PreferencesUtil.putString("FOURSQUARE_TOKEN", "");
			if(dialog != null)
				dialog.dismiss();
			Toast.makeText(con, R.string.connection_error, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Handles the Facebook connect reply. It stores the connector's current access token as
	 * FACEBOOK_TOKEN and turns FACEBOOK_SHARE on; after an error no token is stored, so the next
	 * tap starts the login again.
	 */
	class WebServiceCallbackFacebook implements IWebserviceCallback {

		public WebServiceCallbackFacebook()
		{
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			parser.getPostResponse(response);
			PreferencesUtil.putInt("FACEBOOK_SHARE", 1);
			PreferencesUtil.putString("FACEBOOK_TOKEN", facebookConnector.getFacebook().getAccessToken());
			facebookBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_checkbox_checked, 0);
			if(dialog != null)
				dialog.dismiss();
		}

		@Override
		public void onError(Exception exception) {
			if(dialog != null)
				dialog.dismiss();
			Toast.makeText(con, R.string.connection_error, Toast.LENGTH_SHORT).show();
		}
	}
}
