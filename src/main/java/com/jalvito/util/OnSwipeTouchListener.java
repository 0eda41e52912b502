/*
 * Records where a touch went down and, when it is lifted, compares the offsets along each axis to
 * pick one of four no-op callbacks.
 */
package com.jalvito.util;

import android.view.MotionEvent;
import android.view.View;

/**
 * Reports swipes on a view. A swipe is the move between ACTION_DOWN and ACTION_UP, longer than
 * SWIPE_THRESHOLD pixels along its main axis. Subclasses override the directions they need.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	private static final int SWIPE_THRESHOLD = 100;

	private float downX;
	private float downY;

	public OnSwipeTouchListener() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			// true, so the rest of the gesture comes here too
			return true;
		case MotionEvent.ACTION_UP:
			// Offsets are measured in view pixels from the ACTION_DOWN point, so moves in between
			// do not matter.
			float dx = event.getX() - downX;
			float dy = event.getY() - downY;
			// The larger offset picks the axis. dx 150, dy -40 is horizontal and longer than 100,
			// so onSwipeRight runs; dx 60, dy 90 is vertical but not longer than 100, so nothing
			// runs. When |dx| equals |dy| the vertical branch is taken.
			if (Math.abs(dx) > Math.abs(dy)) {
				if (Math.abs(dx) > SWIPE_THRESHOLD) {
					if (dx > 0)
						onSwipeRight();
					else
						onSwipeLeft();
				}
			} else if (Math.abs(dy) > SWIPE_THRESHOLD) {
				if (dy > 0)
					onSwipeBottom();
				else
					onSwipeTop();
			}
			return true;
		}
		// MOVE and every other action are consumed too, so the view gets no click or scroll
		// handling of its own.
		return true;
	}

	public void onSwipeTop() {
	}

	public void onSwipeRight() {
	}

	public void onSwipeLeft() {
	}

	public void onSwipeBottom() {
	}
}
