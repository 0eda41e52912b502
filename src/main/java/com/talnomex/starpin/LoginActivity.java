/*
 * Signs a user in with email and password or with a Facebook access token, posting either one to
 * the login service and, on an accepted reply, moving on to friend suggestions. onCreate builds
 * the Facebook connector, then initGui and initHeader wire up the form and the header. login shows
 * a progress dialog and starts an asynchronous post, and its WebServiceCallback dismisses that
 * dialog and then either continues or reports the error. The activity and its callback share the
 * dialog and context fields. The Facebook token saved in preferences during login decides which
 * screen follows success.
 */
package com.talnomex.starpin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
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
import com.jalvito.util.Util;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends Activity{
	 private static final String TAG = "Facebook to Placeo";
	    private static final String MSG = "Placeo the best local social media!";

	    private final Handler mFacebookHandler = new Handler();

	    /**
	     * Shows a long toast through the base context whenever it is run.
	     */
	    final Runnable mUpdateFacebookNotification = new Runnable() {
	        @Override
	        public void run() {
	            Toast.makeText(getBaseContext(), "Facebook updated !", Toast.LENGTH_LONG).show();
	        }
	    };
	    
		/**
		 * Login kinds passed to login(); only the first two have a branch there, so
		 * TYPE_LOGIN_ANONYMOUS sends no request.
		 */
		public static final int TYPE_LOGIN_NORMAL = 1;
		public static final int TYPE_LOGIN_FACEBOOK = 2;
		public static final int TYPE_LOGIN_ANONYMOUS = 3;
		
		// Login fields
		private EditText passwordEdit;
		private AutoCompleteTextView nicknameEdit;
		private Button loginBtn;
		private Button passwordRemindBtn;
		// Facebook
		private ImageButton facebookLogin;

		/**
		 * Progress dialog from the latest login call; the callback dismisses it when a reply or
		 * error arrives, and its null check covers the case where no login has started.
		 */
		private ProgressDialog dialog;
		
		private ImageButton backBtn;
		private Button logoBtn;
		private ImageButton refreshBtn;
		private ImageButton radiusBtn;

		private FacebookConnector facebookConnector;
		
		// Login buttons
		private Button recoverBtn;
		/**
		 * Holds this activity so the anonymous listeners and the inner callback can reach it as
		 * the Context for intents and dialogs.
		 */
		private LoginActivity context;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			context = this;
			App.startingActivity.add(this);
			// requestWindowFeature must run before setContentView or the platform throws; the
			// custom header set up in initHeader takes the place of the title bar.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.login);
			
			// The requested permissions cover offline access, email and friend lists; loginFace
			// and login later read the session held by this connector.
			facebookConnector = new FacebookConnector("YOUR_FACEBOOK_APP_ID",
					                    this,
					                    getApplicationContext(),
					                    new String[] {"offline_access", "email", "read_friendlists"});

			// Both helpers look up views, so they must run after setContentView has inflated the
			// login layout.
			initGui();
			initHeader(this);
			FlurryAgent.onPageView();
			FlurryAgent.logEvent(getClass().getSimpleName());
		}

		/**
		 * Turns the shared header into a plain title bar: filters, refresh and radius are hidden,
		 * back is shown and closes this screen, and the logo button loses its background and icons
		 * and shows the sign-in text. The views are looked up in the given activity's layout.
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
			logoBtn.setText(R.string.sign_in_header);
			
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
			// Hands the result of Facebook's authorization screen to the SDK so the pending
			// session can complete when the user returns.
			facebookConnector.getFacebook().authorizeCallback(requestCode, resultCode, data);
		}

		/**
		 * A valid session is used at once; otherwise a listener that calls login on success is
		 * registered before the Facebook login flow starts. A failed authorization is ignored, so
		 * no dialog or message appears.
		 */
		public void loginFace()
		{
			if (facebookConnector.getFacebook().isSessionValid())
				login(TYPE_LOGIN_FACEBOOK);
			else{
				SessionEvents.AuthListener listener = new SessionEvents.AuthListener() {
		            public void onAuthSucceed() {
		                login(TYPE_LOGIN_FACEBOOK);
		            }
		 
		            public void onAuthFail(String error) {}
		        };
		        SessionEvents.addAuthListener(listener);
		        
				facebookConnector.login();
			}
			
		}

		/**
		 * Ends the Facebook session; failures are only printed as stack traces.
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
		
		private void initGui() {

			nicknameEdit = (AutoCompleteTextView ) findViewById(R.id.login_Username);
			Account[] accounts = AccountManager.get(this).getAccounts();
			List<String> emailList = new ArrayList<String>();
			for (Account account : accounts) {
			  String possibleEmail = account.name;
			  if(possibleEmail.contains("@")){
				  emailList.add(possibleEmail);
			  }	  
			}
			 ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					 android.R.layout.simple_dropdown_item_1line, emailList);
			 nicknameEdit.setAdapter(adapter); 
			 passwordEdit = (EditText) findViewById(R.id.login_Password);
			 
		// Normal	 
			 loginBtn = (Button) findViewById(R.id.login_LoginButton);
			 loginBtn.setOnClickListener(new View.OnClickListener() {
			
					public void onClick(View v) {
				
							login(TYPE_LOGIN_NORMAL);
					}
			});
			 
			// Reset the password
			
			recoverBtn = (Button) findViewById(R.id.login_recover_btn);	
			recoverBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://api.localsocial.example/auth/passwd"));
					startActivity(browserIntent);
				}
			});

			
			// Keeps the keyboard closed when the screen opens until the user taps a field.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	

		} 

		/**
		 * Shows a cancelable progress dialog and then posts the credentials for the chosen type;
		 * the reply arrives later in a new WebServiceCallback. Only TYPE_LOGIN_NORMAL and
		 * TYPE_LOGIN_FACEBOOK send a request.
		 */
		private void login(int typeLogin) {
			
			dialog = ProgressDialog.show(LoginActivity.this,
					this.getResources().getString(
							(R.string.dialog_login_title)), this
							.getResources().getString(
									(R.string.dialog_login_body)));
			dialog.setCancelable(true);

			// Email and password
			if (typeLogin == TYPE_LOGIN_NORMAL) {
				Map<String, String> urlParameters = new HashMap<String, String>();
				urlParameters.put("email", nicknameEdit.getText().toString());
				// The password is sent as the value Util.md5 returns, not as typed.
				urlParameters.put("password",
						Util.md5(passwordEdit.getText().toString()));

				WebServiceClient.doPost(
						"https://api.localsocial.example/api/users/login", urlParameters,
						new WebServiceCallback());

			}
			// Facebook
			if (typeLogin == TYPE_LOGIN_FACEBOOK) {
				Map<String, String> urlParameters = new HashMap<String, String>();
				urlParameters.put("token", facebookConnector.getFacebook().getAccessToken());
				// The token is saved before the request goes out, so startHomeActivity later finds
				// it and routes to Facebook friend invites.
				PreferencesUtil.putString("FACEBOOK_TOKEN", facebookConnector.getFacebook().getAccessToken());				
				
				WebServiceClient.doPost(
						"https://api.localsocial.example/api/users/connect/facebook", urlParameters,
						new WebServiceCallback());
				}

		}
	/**
	 * Opens the Facebook invite list in UserListActivity, passing the list type, header title,
	 * service URL and a LOGIN flag of 1. Inside a TabActivityGroup the intent is pushed onto that
	 * group under the name of EditProfileActivity so the tab is kept; otherwise it starts as a
	 * normal activity.
	 */
	public void startFacebookFriends() {

		Intent intent = new Intent(context, UserListActivity.class);
		intent.putExtra("TYPE", UserListActivity.USER_INVITE);
		intent.putExtra("HEADER", getString(R.string.facebook_friends));
		intent.putExtra("URL", "http://api.localsocial.example/api/users/invite/facebook");
		intent.putExtra("LOGIN", 1);
		
		
	  	Activity activity = context;

	      if ( activity.getParent() instanceof TabActivityGroup ){ 

	          TabActivityGroup parentTabActivity = (TabActivityGroup) activity.getParent();
	          parentTabActivity.push(EditProfileActivity.class.getSimpleName(), intent);
	          
	  } else {
		  context.startActivity(intent);
		}
				
	}	
		// Continues to friend suggestions after a successful login
		private void startHomeActivity() {
			// A stored Facebook token, meaning any value that differs from the empty string,
			// routes to friend invites; without one the user goes to FindFriendsActivity, which is
			// also pushed into a tab group when there is one.
			if(!PreferencesUtil.getString("FACEBOOK_TOKEN").equalsIgnoreCase("")) {
				startFacebookFriends();

			} else {
				 	Activity act = context;			
				 	Intent intent = new Intent(context, FindFriendsActivity.class);
					intent.putExtra("LOGIN", 1);

				      if ( act.getParent() instanceof TabActivityGroup ){ 
				    	  
				          TabActivityGroup parentTabActivity = (TabActivityGroup) act.getParent();
				          parentTabActivity.push(FindFriendsActivity.class.getSimpleName(), intent);
				          
				} else {
					context.startActivity(intent);
					}		    	  
			}
		}

		private void finishActivity() {
		}
		
		/**
		 * Handles the reply to one login post, using the activity's shared dialog and context
		 * fields, so it acts on whatever dialog the latest login call created.
		 */
		private class WebServiceCallback implements WebServiceClient.IWebserviceCallback { 
			
	        ByteArrayInputStream stream = null; 

	        public WebServiceCallback() { 
	        } 

	        public void onResponseReceived(byte[] httpEntityContent) { 
	            
	            if (dialog != null) 
	                dialog.dismiss();
	            
                // Wraps the raw body so JSonParser can read it as a stream; a true result from
                // getLoginResponse leads on to startHomeActivity, and false shows the login error
                // toast.
                stream = new ByteArrayInputStream(httpEntityContent);
                
                JSonParser jsonParser = new JSonParser(); 
                if (jsonParser.getLoginResponse(stream)) { 
                	startHomeActivity();
                } else {
                	LogUtil.logToast(context.getString(R.string.error_login));
                }
	        } 
	        
	        public void onError(Exception exception) { 
	        	// Connection error 
				Context con = context;
				// Only a ConnectException gets the network dialog, which goes to the tab group
				// parent when there is one because that window hosts this screen; every error then
				// closes the progress dialog and toasts its message.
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
	        	LogUtil.logToast(exception.getMessage());
	        } 
	    } 
}
