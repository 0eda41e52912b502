/*
 * Timeline tab group whose root screen is PostListActivity. It creates its stack and intent map on
 * first use and listens for a clear_stack broadcast that pops back to the root.
 * showTimelineAndDeliverIntent also unwinds to the root and then hands an upload intent to the
 * root list.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Stack;

public class TimelineActivityGroup extends TabActivityGroup {
	private HashMap<String, Intent> stackIntent;
	private Stack<String> stack;
	private BroadcastReceiver mReceiver;

	protected Class<? extends Activity> getActivityClass() {
		return PostListActivity.class;
	}

	protected HashMap<String, Intent> getStackIntent() {
		// Created on first use because super.onCreate pushes the root before this class's onCreate
		// body runs.
		if (stackIntent == null)
			stackIntent = new HashMap<String, Intent>();
		return stackIntent;
	}

	@Override
	protected Stack<String> getStack() {
		if (stack == null)
			stack = new Stack<String>();
		return stack;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter intentFilter = new IntentFilter("com.talnomex.clear_stack");
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The extra's key is the tab_feed string resource, and only the value "true"
				// unwinds the stack.
				String message = intent.getStringExtra(getString(R.string.tab_feed));
				if(message != null && message.equals("true")){
					// Popping stops at one entry, so pop never reaches its root-only branch from
					// here.
					while(stack.size() > 1){
						pop();
					}
				}
			}
		};
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the group.
		registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	public void showTimelineAndDeliverIntent(Intent upload) {
		Log.d("result", "showTimelineAndDeliverIntent");
		while (stack.size() > 1) {
			pop();
		}
		Activity a = getLocalActivityManager().getCurrentActivity();
		// If the current child is not a PostListActivity, the upload intent is not delivered.
		if (a instanceof PostListActivity) {
			PostListActivity pla = (PostListActivity) a;
			pla.sendPost(upload);
		}
	}
}
