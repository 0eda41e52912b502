/*
 * Skips the widget's own touch handling, so the button never presses, clicks or consumes a touch;
 * setMapView only keeps the given view.
 */
package com.jalvito.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pin thumbnail (pin_image_btn). Consumes no touch, so the map view gets it.
 */
public class ImageButton extends android.widget.ImageButton {

	private ClusterMapView mapView;

	public ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMapView(ClusterMapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
