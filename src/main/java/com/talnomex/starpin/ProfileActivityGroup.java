/*
 * Manages the profile tab's activity stack, giving TabActivityGroup its root activity class plus a
 * stack and intent map that are created on first use. It also listens for a clear-stack broadcast
 * that pops back to the root activity.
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

public class ProfileActivityGroup extends TabActivityGroup {

	private HashMap<String, Intent> stackIntent;
	private Stack<String> stack;
	private BroadcastReceiver mReceiver;

	@Override
	protected Class<? extends Activity> getActivityClass() {
		return ProfileActivity.class;
	}

	@Override
	protected HashMap<String, Intent> getStackIntent() {
		// Created on first use, because the base class may ask for it before this subclass has set
		// it.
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
				// Only broadcasts whose extra, keyed by the profile tab string, equals "true"
				// clear this tab.
				String message = intent.getStringExtra(getString(R.string.tab_profile));
				if (message != null && message.equals("true")) {
					// Pops until one entry is left, so the root activity stays.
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
		// Unregisters the receiver registered in onCreate before the base class is torn down.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

}
