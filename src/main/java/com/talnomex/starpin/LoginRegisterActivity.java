/*
 * Offers sign-in or sign-up, as chosen by the TYPE extra, either by handing off to the email
 * screens or by connecting with Facebook directly. onCreate clears any Facebook session, reads the
 * type and sets up the buttons and the header. A Facebook tap goes through loginFace, which either
 * posts the current token at once or waits for an auth listener; login posts the token, and
 * WebServiceCallback stores it and opens MainActivity on success. The shared isLogging flag stops
 * a second post from starting while one is in flight.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalvito.App;
import com.jalvito.facebook.FacebookConnector;
import com.jalvito.facebook.SessionEvents;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.DialogUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class LoginRegisterActivity extends Activity{

	    private static final String TAG = "Facebook to Spotlo";
	    private static final String MSG = "Spotlo the best local social media!";

	    private final Handler mFacebookHandler = new Handler();

	    final Runnable mUpdateFacebookNotification = new Runnable() {
	        @Override
	        public void run() {
	            Toast.makeText(getBaseContext(), "Facebook updated !", Toast.LENGTH_LONG).show();
	        }
	    };
	    
		/**
		 * Login kinds for login(); TYPE_REGISTER and TYPE_LOGIN form a separate pair that is only
		 * compared with signType, so TYPE_REGISTER sharing the value 2 with TYPE_LOGIN_FACEBOOK
		 * does not mix them up.
		 */
		public static final int TYPE_LOGIN_NORMAL = 1;
		public static final int TYPE_LOGIN_FACEBOOK = 2;
		public static final int TYPE_LOGIN_ANONYMOUS = 3;
		public static final int TYPE_REGISTER = 2;
		public static final int TYPE_LOGIN = 1;	

		private ProgressDialog dialog;
		
		private ImageButton backBtn;
		private Button logoBtn;
		private ImageButton refreshBtn;
		private ImageButton radiusBtn;

		private FacebookConnector facebookConnector;
		
		// Login buttons
		private Button facebookLogin;
		private Button starpinLogin;
		/**
		 * Set true when login posts and cleared only when the reply is rejected or fails;
		 * loginFace and the auth listener check it, so a repeated tap or a second authorization
		 * event does not post again.
		 */
		private boolean isLogging;
		/**
		 * The one auth listener registered by loginFace, kept so it can be removed before a new
		 * one is added and again in onDestroy.
		 */
		private SessionEvents.AuthListener listener;
		
		private LoginRegisterActivity context;
		/**
		 * Read from the TYPE extra in onCreate with TYPE_LOGIN (1) as the default; any other
		 * value, such as 2, selects the sign-up texts and RegisterActivity.
		 */
		public int signType;
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			context = this;
			App.startingActivity.add(this);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.login_register);
			
			facebookConnector = new FacebookConnector("YOUR_FACEBOOK_APP_ID",
					                    this,
					                    getApplicationContext(),
					                    new String[] {"offline_access", "email", "read_friendlists", "publish_stream"});
			  // Logs out through both the SDK object and the connector, so each visit starts
			  // without the earlier session and a Facebook tap normally goes through
			  // authorization.
			  try {
				facebookConnector.getFacebook().logout(this.context);
				facebookConnector.logout();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		  	// signType must be set before initGui and initHeader, which pick their texts from it.
		  	signType = getIntent().getIntExtra("TYPE", TYPE_LOGIN);
			initGui();
			initHeader(this);
			isLogging = false;
			FlurryAgent.onPageView();
			FlurryAgent.logEvent(getClass().getSimpleName());
		}

		/**
		 * Same header setup as the email login screen, except that the title reads Sign In for
		 * TYPE_LOGIN and Sign Up for any other type.
		 */
		public void initHeader(Activity activity)
		{

			
			activity.setTheme(R.style.Theme_Sherlock_Light);
			
			
			LinearLayout layoutControl = (LinearLayout) activity.findViewById(R.id.header_layout_control_btn);
			backBtn = (ImageButton) activity.findViewById(R.id.header_btn_back);
			refreshBtn = (ImageButton) activity.findViewById(R.id.header_btn_refresh);
			logoBtn = (Button) activity.findViewById(R.id.header_btn_logo);	
			radiusBtn = (ImageButton) activity.findViewById(R.id.header_btn_radius);			
			ImageButton filtersBtn = (ImageButton) activity.findViewById(R.id.header_btn_filters);
			filtersBtn.setVisibility(View.GONE);
			backBtn.setVisibility(View.VISIBLE);
			
			//Logo btn
			logoBtn.setBackgroundDrawable(null);
			logoBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			if(signType == TYPE_LOGIN){
				logoBtn.setText("Sign In");
			}else{
				logoBtn.setText("Sign Up");
			}
						
			refreshBtn.setVisibility(View.GONE);
			radiusBtn.setVisibility(View.GONE);
			
			backBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();					
				}
			});
			
			
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			facebookConnector.getFacebook().authorizeCallback(requestCode, resultCode, data);
			// The progress dialog is shown only after a successful authorization; it covers the
			// request the auth listener starts through login(..., false), which shows no dialog of
			// its own.
			if (resultCode != RESULT_OK)
				return;
			
			dialog = ProgressDialog.show(LoginRegisterActivity.this,
					this.getResources().getString(
							(R.string.dialog_login_title)), this
							.getResources().getString(
									(R.string.dialog_login_body)));
			dialog.setCancelable(true);
		}

		/**
		 * With a valid session the token is posted at once and the dialog shown here; otherwise a
		 * fresh auth listener replaces the old one and authorization starts, and the dialog then
		 * comes from onActivityResult.
		 */
		public void loginFace()
		{
			if (facebookConnector.getFacebook().isSessionValid()){
				if(!isLogging)
				login(TYPE_LOGIN_FACEBOOK, true);
			}
			else{
				// the listener of an earlier tap goes: one listener, removed with the screen
				SessionEvents.removeAuthListener(listener);
				listener = new SessionEvents.AuthListener() {
		            public void onAuthSucceed() {
		            	if(!isLogging)
		                login(TYPE_LOGIN_FACEBOOK, false);
		            }
		 
		            public void onAuthFail(String error) {}
		        };
		        SessionEvents.addAuthListener(listener);
		        
				facebookConnector.login();
			}
			
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Unregisters the listener so that a later authorization event cannot call login on a
			// destroyed activity.
			SessionEvents.removeAuthListener(listener);
		}

		private void clearCredentialsFacebook() {
		    try {
				facebookConnector.getFacebook().logout(getApplicationContext());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		private void initGui() {

			starpinLogin=(Button) findViewById(R.id.login_register_starpin_btn);
			facebookLogin=(Button) findViewById(R.id.login_register_face_btn);
			if(signType == TYPE_LOGIN)
			{
				starpinLogin.setText("Sign in with email");				
			}else{
				starpinLogin.setText("Sign up with email");
			}
			
			starpinLogin.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// TYPE_LOGIN opens LoginActivity and any other type opens RegisterActivity;
					// this screen stays underneath.
					Intent intent = new Intent(context, signType == TYPE_LOGIN ? LoginActivity.class : RegisterActivity.class);
					startActivity(intent);
				}
			});
			
			facebookLogin.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					loginFace();
					
				}
			});
			 
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	

		} 

		/**
		 * Marks a login as in progress, shows the dialog only when asked, and posts the Facebook
		 * token. Only TYPE_LOGIN_FACEBOOK sends a request.
		 */
		private void login(int typeLogin, boolean showDialog) {
			
			isLogging =true;
			
			if(showDialog)
			{
			dialog = ProgressDialog.show(LoginRegisterActivity.this,
					this.getResources().getString(
							(R.string.dialog_login_title)), this
							.getResources().getString(
									(R.string.dialog_login_body)));
			dialog.setCancelable(true);
			}

			// Facebook
			if (typeLogin == TYPE_LOGIN_FACEBOOK) {
				Map<String, String> urlParameters = new HashMap<String, String>();
				urlParameters.put("token", facebookConnector.getFacebook().getAccessToken());
				
				WebServiceClient.doPost(
						"https://api.localsocial.example/api/users/connect/facebook", urlParameters,
						new WebServiceCallback());
				}

		}
	
		// Starts the Home activity
		private void startHomeActivity() {
			// Passes a LOGIN extra of 1 to MainActivity, and finish removes this screen so Back
			// does not return to sign-in.
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("LOGIN", 1);
			startActivity(intent);
			finish();
			
		}

		private void finishActivity() {
		}
		
		/**
		 * Handles replies like the email login screen's callback, but it also clears isLogging on
		 * failure so the user can try again.
		 */
		private class WebServiceCallback implements WebServiceClient.IWebserviceCallback { 
			
	        ByteArrayInputStream stream = null; 

	        public WebServiceCallback() { 
	        } 

	        public void onResponseReceived(byte[] httpEntityContent) { 
	            
	            if (dialog != null) 
	                dialog.dismiss();
	            
				// The token is saved for every reply, accepted or not, before the body is parsed.
				PreferencesUtil.putString("FACEBOOK_TOKEN", facebookConnector.getFacebook().getAccessToken());
                stream = new ByteArrayInputStream(httpEntityContent);
                
                JSonParser jsonParser = new JSonParser(); 
                if (jsonParser.getLoginResponse(stream)) { 
                	startHomeActivity();
                } else {
                	// After a rejected login the flag is cleared, so the Facebook button can post
                	// again.
                	LogUtil.logToast("Error login");
                	isLogging = false;
                }
	        } 
	        
	        public void onError(Exception exception) { 
	        	// Connection error 
				Context con = context;
				// A ConnectException shows the network dialog on the tab group parent if there is
				// one, otherwise on this screen; the progress dialog is closed for every error.
				if( exception instanceof ConnectException ) {
					
					if ( ((Activity) con).getParent() instanceof TabActivityGroup ) {
						DialogUtil.showDialogNetworkDisabled( ((Activity) con).getParent(), ((Activity) con).getParent().getResources().getString(
								R.string.connection_error), ((Activity) con).getParent().getResources().getString(
										R.string.error_header) );
					}else {
						DialogUtil.showDialogNetworkDisabled( con, con.getResources().getString(
								R.string.connection_error), con.getResources().getString(
										R.string.error_header) );
					}
					
				}
	            if (dialog != null) 
	                dialog.dismiss();
	            // Allow another login attempt after a failed request
	            isLogging = false;
	        	LogUtil.logToast(exception.getMessage());
	        } 
	    } 
}
