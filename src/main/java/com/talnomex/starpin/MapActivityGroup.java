/*
 * Tab group whose root activity is MapActivity. It creates its history stack and intent map on
 * first use. While it exists, a receiver for the clear_stack broadcast is registered, and it is
 * removed in onDestroy.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Stack;

public class MapActivityGroup extends TabActivityGroup {

	private BroadcastReceiver mReceiver;
	private Stack<String> stack;
	private HashMap<String, Intent> stackIntent;
	
	@Override
	protected Class<? extends Activity> getActivityClass() {

		return MapActivity.class;
	}

	@Override
	protected HashMap<String, Intent> getStackIntent() {

		if (stackIntent == null) {
			stackIntent = new HashMap<String, Intent>();
		}
		return stackIntent;
	}

	@Override
	protected Stack<String> getStack() {

		if (stack == null) {
			stack = new Stack<String>();
		}
		return stack;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		IntentFilter intentFilter = new IntentFilter("com.talnomex.clear_stack");
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// The extra is looked up under the map tab's string resource as its key; only the
				// value "true" acts.
				String msg = intent.getStringExtra(getString(R.string.tab_map));
				if (msg != null && msg.equals("true")) {
					// Pops entries until only the root activity is left.
					while (stack.size() > 1) {
						pop();
					}
				}
			}
		};
		registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
