/*
 * Adds nothing to the platform list; its three constructors match the superclass so it can be
 * built in code or inflated from XML, with or without a default style.
 */
package com.jalvito.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's list view (post_list); behaves as android.widget.ListView.
 */
public class ListView extends android.widget.ListView {

	public ListView(Context context) {
		super(context);
	}

	public ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
