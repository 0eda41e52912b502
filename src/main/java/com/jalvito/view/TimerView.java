/*
 * Text view whose only addition turns it to one of four fixed angles.
 */
package com.jalvito.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talnomex.starpin.CameraActivity;

/**
 * Recording timer text, turned to match the device orientation like the camera screen's icons.
 */
public class TimerView extends TextView {

	public TimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Angles as CameraActivity turns its icons from PORTRAIT. */
	public void setRotationType(CameraActivity.RotationType type) {
		// PORTRAIT, and any type not listed (null included), stays at 0 degrees.
		float rotation = 0;
		if (type == CameraActivity.RotationType.HORIZONTAL_REVERSED)
			rotation = -90;
		else if (type == CameraActivity.RotationType.HORIZONTAL)
			rotation = 90;
		else if (type == CameraActivity.RotationType.PORTRAIT_REVERSED)
			rotation = 180;
		// setRotation turns the drawing and the touch mapping about the pivot, by default the
		// view's centre; the layout size does not change.
		setRotation(rotation);
	}
}
