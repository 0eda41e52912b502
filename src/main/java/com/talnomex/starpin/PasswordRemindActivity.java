/*
 * Shows a fixed HTTPS page in a WebView under a custom header whose title text replaces the logo.
 * Of the header buttons, only back stays in use, and it closes the screen. Analytics record a page
 * view and an event named after the class.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;

public class PasswordRemindActivity extends Activity {

	private WebView  webView;
	
	private ImageButton backBtn, refreshBtn, radiusBtn;
	
	private Button logoBtn;
		
	private Context con;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.con = PasswordRemindActivity.this;

		// Must run before setContentView, because Android rejects window feature requests once
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.password_reminder);
		// Runs after setContentView because it looks up the header views by id in the inflated
		// layout.
		initHeader(this);
		
		this.webView = (WebView) findViewById(R.id.password_webview);
		
		this.webView.loadUrl("https://pinmap-pl.example/auth/passwd");

		FlurryAgent.onPageView();
		FlurryAgent.logEvent(getClass().getSimpleName());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Hides the filter, refresh and radius buttons, shows back, and wires back to finish this
	 * activity.
	 */
	public void initHeader(final Activity activity) {

		activity.setTheme(R.style.Theme_Sherlock_Light);

		LinearLayout controlPanelLayout = (LinearLayout) activity
				.findViewById(R.id.header_layout_control_btn);
		backBtn = (ImageButton) activity.findViewById(R.id.header_btn_back);
		refreshBtn = (ImageButton) activity
				.findViewById(R.id.header_btn_refresh);
		logoBtn = (Button) activity.findViewById(R.id.header_btn_logo);
		radiusBtn = (ImageButton) activity.findViewById(R.id.header_btn_radius);

		ImageButton filtersBtn = (ImageButton) activity.findViewById(R.id.header_btn_filters);
		filtersBtn.setVisibility(View.GONE);
		
		backBtn.setVisibility(View.VISIBLE);

		// Clearing the background and compound drawables makes the logo button read as plain title
		// text.
		logoBtn.setBackgroundDrawable(null);
		logoBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		logoBtn.setText(R.string.remind_pass);

		refreshBtn.setVisibility(View.GONE);

		radiusBtn.setVisibility(View.GONE);

		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PasswordRemindActivity.this.finish();
			}
		});
	}
}
