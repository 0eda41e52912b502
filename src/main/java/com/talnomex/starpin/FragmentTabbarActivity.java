/*
 * Shows the fragment_tabbar layout and replaces Back handling so that each Back press only shows a
 * log toast and the activity stays open.
 */
package com.talnomex.starpin;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.jalvito.util.LogUtil;

public class FragmentTabbarActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_tabbar);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Logs Back at key-down time, then returns false so the key is reported as not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			LogUtil.logToast("ON KEY METHOD: Back pressed");
		return false;
	}

	/**
	 * Does not call super, so Back never finishes this activity.
	 */
	@Override
	public void onBackPressed() {
		LogUtil.logToast("BACK METHOD: Back pressed");
	}
	
}
