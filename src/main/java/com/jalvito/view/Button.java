/*
 * Skips the widget's own touch handling, so the button never shows a pressed state or fires a
 * click from a touch.
 */
package com.jalvito.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pin cluster count (pin_btn). Consumes no touch, so the map view gets it.
 */
public class Button extends android.widget.Button {

	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
