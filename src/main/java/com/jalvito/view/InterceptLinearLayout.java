/*
 * LinearLayout that keeps touches away from its children and does not handle them itself.
 */
package com.jalvito.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Root of a map pin (custom_pin). It takes every touch from its children and does not consume
 * it, so the touch falls through to ClusterMapView, which hit-tests the pins itself.
 */
public class InterceptLinearLayout extends LinearLayout {

	public InterceptLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true here takes even ACTION_DOWN away from the children, so no child is ever
		// pressed or clicked.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Not consuming ACTION_DOWN means the rest of that gesture is not sent to this layout.
		return false;
	}
}
