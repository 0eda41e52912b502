/*
 * Tab group for the post list, naming StarpinListActivity as the activity class the base group
 * asks for. Each getter creates its collection on the first call and returns the same instance
 * afterwards. These collections are the intent map and the name stack that TabActivityGroup uses
 * for pushed screens.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Stack;

public class StarpinActivityGroup extends TabActivityGroup {

	private HashMap<String, Intent> stackIntent;
	private Stack<String> stack;

	@Override
	protected Class<? extends Activity> getActivityClass() {
		return StarpinListActivity.class;
	}

	@Override
	protected HashMap<String, Intent> getStackIntent() {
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
	

}
