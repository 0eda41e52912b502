/*
 * Lets the user edit their username, website and description on the server. onCreate starts a GET
 * for the current user, and only when that response arrives are the fields filled and the submit
 * listener attached, so submit does nothing until the user has loaded. verifyData compares each
 * field with the loaded user and returns one of three results. null means nothing changed and the
 * screen closes; an empty map means the username was rejected and the screen stays open; a filled
 * map is posted. The screen closes after the parser accepts the server's reply.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalvito.App;
import com.jalvito.data.User;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.DialogUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;

public class EditProfileActivity extends Activity {

	private EditText editUsername;
	private EditText editWww;
	private EditText editDesc;
	private Button submitBtn;
	/**
	 * Null until WebServiceCallbackUser parses the server reply; initGui and verifyData both read
	 * it.
	 */
	private User user;

	private Button logoBtn;
	private ImageButton backBtn;
	private ImageButton refreshBtn;
	private ImageButton radiusBtn;
	private Context con;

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

	/**
	 * Adapts the shared header: filter, refresh and radius are hidden, and back is shown with a
	 * finish listener unless the FIRST extra equals 1.
	 */
	public void initHeader(Activity activity) {
		activity.setTheme(R.style.Theme_Sherlock_Light);

		final LinearLayout layout = (LinearLayout) activity.findViewById(R.id.header_layout_control_btn);

		backBtn = (ImageButton) activity.findViewById(R.id.header_btn_back);
		refreshBtn = (ImageButton) activity.findViewById(R.id.header_btn_refresh);

		logoBtn = (Button) activity.findViewById(R.id.header_btn_logo);
		radiusBtn = (ImageButton) activity.findViewById(R.id.header_btn_radius);
		final ImageButton filterBtn = (ImageButton) activity.findViewById(R.id.header_btn_filters);
		filterBtn.setVisibility(View.GONE);

		logoBtn.setBackgroundDrawable(null);
		logoBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

		logoBtn.setText(R.string.edit_profile_header);

		refreshBtn.setVisibility(View.GONE);
		radiusBtn.setVisibility(View.GONE);

		if (activity.getIntent().getIntExtra("FIRST", -1) == 1) {
			backBtn.setVisibility(View.GONE);
		} else {
			backBtn.setVisibility(View.VISIBLE);
			backBtn.setOnClickListener(new View.OnClickListener() {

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
		con = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.edit_profile);
		editUsername = (EditText) findViewById(R.id.edit_profile_username);
		editWww = (EditText) findViewById(R.id.edit_profile_www);
		editDesc = (EditText) findViewById(R.id.edit_profile_desc);

		submitBtn = (Button) findViewById(R.id.edit_profile_submit);
		// The request is asynchronous; the fields are filled later, in the callback.
		WebServiceClient.doGet("https://starpin.example/api/users/" + App.MyUser.getId(), new WebServiceCallbackUser());

		initHeader(EditProfileActivity.this);
		FlurryAgent.onPageView();
		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	private void initGui() {
		editUsername.setText(user.getUsername());
		editWww.setText(user.getWww());
		editDesc.setText(user.getDesc());

		// Keeps the keyboard closed after the fields are filled from the server.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editUsername.getWindowToken(), 0);
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editDesc.getWindowToken(), 0);
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editWww.getWindowToken(), 0);
		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> params = verifyData();
				if (params != null) {
					// An empty map means the username was rejected, so nothing is sent and the
					// screen stays open.
					if (!params.isEmpty())
						WebServiceClient.doPost("https://starpin.example/api/users/" + App.MyUser.getId(), params, new WebServiceEditCallback());

				} else {
					finish();
				}
			}
		});
	}

	@Override
	protected void onPause() {

		super.onPause();
		// The fields are bound in onCreate, so they are non-null here even if the user never
		// loaded.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editUsername.getWindowToken(), 0);
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editDesc.getWindowToken(), 0);
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editWww.getWindowToken(), 0);
	}

	private Map<String, String> verifyData() {
		Map<String, String> params = new HashMap<String, String>();

		// Comparison ignores case, so changing "bob" to "Bob" counts as no change and is not sent.
		if (!editUsername.getText().toString().equalsIgnoreCase(user.getUsername())) {

			// At least four characters are required: "abcd" is accepted, "abc" is rejected with a
			// toast.
			if (editUsername.getText().toString().length() > 3) {
				params.put("username", editUsername.getText().toString());
			} else {
				Toast.makeText(con, R.string.username_reqirement, Toast.LENGTH_SHORT).show();
				// Rejected: an empty map sends nothing and keeps the screen open for the fix; null
				// (nothing changed) closes it.
				return params;
			}
		}
		if (!editWww.getText().toString().equalsIgnoreCase(user.getWww())) {
			// Changed fields are sent under the server keys website and desc, even if the new
			// value is empty.
			params.put("website", editWww.getText().toString());
		}
		if (!editDesc.getText().toString().equalsIgnoreCase(user.getDesc())) {
			params.put("desc", editDesc.getText().toString());
		}
		// An empty map becomes null here, so a rejected username is the only case that returns an
		// empty map.
		return params.isEmpty() ? null : params;
	}

	private class WebServiceCallbackUser implements WebServiceClient.IWebserviceCallback {

		public WebServiceCallbackUser() {
		}

		ByteArrayInputStream stream = null;
		int direction;

		@Override
		public void onResponseReceived(byte[] response) {

			stream = new ByteArrayInputStream(response);
			JSonParser parser = new JSonParser();
			// Parsing fills user before initGui reads it. On error only a toast appears: the
			// fields stay blank and submit has no listener.
			user = parser.getUser(stream);
			initGui();
		}

		@Override
		public void onError(Exception exError) {
			LogUtil.logToast(exError.getMessage());

		}
	}

	class WebServiceEditCallback implements WebServiceClient.IWebserviceCallback {

		public WebServiceEditCallback() {
		}

		@Override
		public void onResponseReceived(byte[] response) {

			// The reply is turned into a string and the screen closes only if the parser accepts
			// it; an invalid reply or encoding error leaves the screen open.
			JSonParser parser = new JSonParser();
			String resp;
			try {
				resp = WebServiceClient.convertResponseToString(response);
				if (parser.isValid(resp)) {
					finish();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onError(Exception exError) {
			// A connection failure shows a dialog on the tab group parent when present; every
			// error, connection or not, also shows a toast.
			if (exError instanceof ConnectException) {
				if (((Activity) con).getParent() instanceof TabActivityGroup) {
					DialogUtil.showDialogNetworkDisabled(((Activity) con).getParent(), ((Activity) con).getParent().getResources().getString(R.string.connection_error),
							((Activity) con).getParent().getResources().getString(R.string.error_header));
				} else {
					DialogUtil.showDialogNetworkDisabled(con, con.getResources().getString(R.string.connection_error), con.getResources().getString(R.string.error_header));

				}
			}
			LogUtil.logToast(exError.getMessage());
		}

	}

}
