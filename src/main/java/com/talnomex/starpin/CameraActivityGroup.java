/*
 * Supplies TabActivityGroup with CameraActivity as its activity class, along with the intent map
 * and the string stack the group works with. Both are created lazily on first request, so each
 * group instance keeps one of each for its lifetime.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Stack;

public class CameraActivityGroup extends TabActivityGroup {
	
	private HashMap<String, Intent> stackIntent;
	private Stack<String> stack;	
	/**
	 * Static, so one value is shared by every instance of the group.
	 */
	public static Uri uriVideo;

	@Override
	protected Class<? extends Activity> getActivityClass() {
		return CameraActivity.class;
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
	
}
