/*
 * Hosts the notifications tab as an activity group rooted at NotificationActivity, lazily creating
 * the intent map and name stack the base class uses for its navigation history. While the group is
 * alive, a broadcast whose extra under the tab_activity string key equals "true" pops entries back
 * to the root. The receiver is registered in onCreate and unregistered in onDestroy, so the two
 * calls stay paired.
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

/**
 * Tab activity group hosting the notifications screen.
 */
public class NotificationsActivityGroup extends TabActivityGroup {

	private BroadcastReceiver mReceiver;

	private HashMap<String, Intent> stackIntent;

	private Stack<String> stack;

	/**
	 * Activity class used as the root of this group.
	 */
	@Override
	protected Class<? extends Activity> getActivityClass() {
		return NotificationActivity.class;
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
		
		final IntentFilter intentFilter = new IntentFilter("com.talnomex.clear_stack");
		this.mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				String message = intent
						.getStringExtra(NotificationsActivityGroup.this
								.getString(R.string.tab_activity));

				// Clear the stack down to the root activity
				if (message != null && message.equals("true")) {

					// Stops at one entry so the root screen is kept.
					while (stack.size() > 1) {
						NotificationsActivityGroup.this.pop();
					}
				}

			}

		};
		NotificationsActivityGroup.this.registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		// Unregisters before the superclass teardown, matching the registration in onCreate so the
		// receiver does not outlive the activity.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
