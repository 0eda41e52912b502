/*
 * Shows the main layout full screen with the window title bar removed, and keeps a reference to
 * itself as a context.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

public class HomeActivity extends Activity {
	private Context con;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		con = this;
		// Must run before setContentView, because window features cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
	}
}
