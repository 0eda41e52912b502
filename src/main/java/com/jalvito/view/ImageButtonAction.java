/*
 * An ImageButton that implements ActionBarSherlock's View_HasStateListenerSupport. Its add and
 * remove methods for attach-state listeners are empty, so listeners passed in are neither stored
 * nor called.
 */
package com.jalvito.view;

import android.content.Context;
import android.util.AttributeSet;

import com.actionbarsherlock.internal.view.View_HasStateListenerSupport;
import com.actionbarsherlock.internal.view.View_OnAttachStateChangeListener;

public class ImageButtonAction extends android.widget.ImageButton implements View_HasStateListenerSupport{

	public ImageButtonAction(Context context) {
		super(context);
		
	}

	public ImageButtonAction(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	@Override
	public void addOnAttachStateChangeListener(
			View_OnAttachStateChangeListener listener) {
		
		
	}

	@Override
	public void removeOnAttachStateChangeListener(
			View_OnAttachStateChangeListener listener) {
		
		
	}

}
