/*
 * Shows a title-less about screen with a header, a body text and an OK button. The intent's "TYPE"
 * extra picks the text: ABOUT_SETTINGS appends the technical string to the layout's body,
 * INSTAGRAM replaces both header and body, and any other value leaves the layout's text as it is.
 * OK returns RESULT_OK with an empty intent and closes the screen. An analytics session runs from
 * onStart to onStop.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class AboutActivity extends Activity {
	
	public final static int INSTAGRAM = 2;
	public final static int ABOUT_SETTINGS = 3;

	private int type;
	private Context con;

	private Button ok;
	private TextView header;
	private TextView body;
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this,"FLURRY_API_KEY");
		FlurryAgent.onPageView();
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

		// Must come before setContentView, since Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);

		// A missing extra gives -1, which matches neither constant, so the layout's default text
		// stays.
		type = getIntent().getIntExtra("TYPE", -1);
		initGui();
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	private void initGui() {
		ok = (Button) findViewById(R.id.about_btn_ok);
		header = (TextView) findViewById(R.id.about_header);
		body = (TextView) findViewById(R.id.about_text);

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent data = new Intent();
				AboutActivity.this.setResult(Activity.RESULT_OK, data);
				AboutActivity.this.finish();
			}
		});

		if (type == ABOUT_SETTINGS) {
			// Appends rather than replaces, so the layout's body text is kept and the technical
			// text follows on a new line.
			body.setText(body.getText()+"\n"+getResources().getString(R.string.about_technical));
		}

		if (type == INSTAGRAM) {
			header.setText(getResources().getString(R.string.instagram_header));
			body.setText(getResources().getString(R.string.instagram_body));
		}
	}
}
