/*
 * Keeps a stack of child activities inside one tab and shows only the top one's window through the
 * LocalActivityManager. Subclasses give the root activity class plus the stack and intent map,
 * which must stay in step. push starts a child under a unique id and shows it. pop runs on back
 * press and when a child finishes: it destroys the top child and shows the one below, or recreates
 * the root. onActivityResult passes results on to the top child when it is one of four known
 * activity types.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import java.util.HashMap;
import java.util.Stack;

public abstract class TabActivityGroup extends ActivityGroup {

	/**
	 * Static, so the parent saved by the most recent onCreate is shared by every group.
	 */
	private static Activity parent;

	protected abstract Class<? extends Activity> getActivityClass();

	protected abstract Stack<String> getStack();

	protected abstract HashMap<String, Intent> getStackIntent();

	/**
	 * Static and never reset, so ids such as FirstStackActivity0 and FirstStackActivity1 stay
	 * unique across all groups.
	 */
	private static int pushCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setResult(RESULT_CANCELED);
		parent = this.getParent();

		Intent i = new Intent(this, getActivityClass());
		// Marks the root child so it hides its back button.
		i.putExtra("FIRST", 1);
		push("FirstStackActivity", i);

	}

	public void push(String id, Intent intent) {
		// If no window comes back, nothing is recorded and the counter stays unchanged.
		Window window = getLocalActivityManager().startActivity(id + pushCount, intent);
		if (window != null) {
			getStack().push(id + pushCount);
			getStackIntent().put(id + pushCount, intent);
			this.setContentView(window.getDecorView());
			pushCount++;
		}
	}

	@Override
	public void finishFromChild(Activity child) {
		pop();
	}

	@Override
	public void onBackPressed() {
		pop();
	}

	public void finishApp() {
		finish();
	}

	public void pop() {
		// At the root, the timeline and camera groups finish; a group inside MainActivity switches
		// to the timeline tab, then still pops and recreates its root below.
		if (getStack().size() == 1) {
			if (this instanceof TimelineActivityGroup || this instanceof CameraActivityGroup) {
				finish();
				return;
			} else if (getParent() instanceof MainActivity) {
				MainActivity p = ((MainActivity) getParent());
				p.switchToTimeline();
			}
		}
		LocalActivityManager manager = getLocalActivityManager();

		getStackIntent().remove(getStack().peek());
		manager.destroyActivity(getStack().pop(), true);
		if (getStack().size() > 0) {
			// The new top is restarted with its own intent so its window is shown again; a null
			// intent falls back to a fresh root without the FIRST extra.
			Intent i = manager.getActivity(getStack().peek()).getIntent();
			if (i == null)
				push("FirstStackActivity", new Intent(this, getActivityClass()));
			else {
				Window newWindow = manager.startActivity(getStack().peek(), i);
				TabActivityGroup.this.setContentView(newWindow.getDecorView());
			}
		} else {
			// An emptied stack is refilled with a root that again carries FIRST, so it keeps
			// behaving as a root.
			push("FirstStackActivity", new Intent(this, getActivityClass()).putExtra("FIRST", 1));
		}
	}

	/**
	 * Shows the current top again without changing the stack.
	 */
	public void peek() {
		if (getStack().size() >= 1) {
			LocalActivityManager manager = getLocalActivityManager();
			Intent i = manager.getActivity(getStack().peek()).getIntent();
			Window newWindow = manager.startActivity(getStack().peek(), i);
			TabActivityGroup.this.setContentView(newWindow.getDecorView());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Convenience method, it closes the tab
	 */
	public void finishActivityGroup() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Convenience method, it receives a resultCode which will be returned to
	 * the calling activity through the method onActivityResult
	 */
	public void finishActivityGroupWithResult(int resultCode, Intent data) {
		Log.d("result", "finishActivityGroupWithResult");
		setResult(resultCode, data);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LocalActivityManager manager = getLocalActivityManager();
		// Only the top child receives the result, and only if it is one of the four types checked
		// below.
		Activity current = manager.getActivity(getStack().peek());
		if (current instanceof ProfileActivity) {
			ProfileActivity profile = (ProfileActivity) current;
			profile.onActivityResult(requestCode, resultCode, data);
		}
		if (current instanceof SettingsActivity) {
			SettingsActivity settings = (SettingsActivity) current;
			settings.onActivityResult(requestCode, resultCode, data);
		}
		if (current instanceof CameraActivity) {
			CameraActivity camera = (CameraActivity) current;
			camera.onActivityResult(requestCode, resultCode, data);
		}
		if (current instanceof SharePostActivity) {
			SharePostActivity share = (SharePostActivity) current;
			share.onActivityResult(requestCode, resultCode, data);
		}
	}
}
