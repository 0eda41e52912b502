/*
 * Keeps the map markers in a list and hands them to ItemizedOverlay by index, through createItem
 * and size, every time the overlay repopulates.
 */
package com.jalvito.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Overlay of place markers, all drawn with one marker anchored at its bottom centre.
 */
public class PostOvelay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Context mContext;

	/**
	 * boundCenterBottom sets the marker's bounds so the bottom middle of the image sits on each
	 * item's map point.
	 */
	public PostOvelay(Drawable defaultMarker, Context context) {
		super(boundCenterBottom(defaultMarker));
		mContext = context;
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		// populate() must follow every add so the overlay reads size() and createItem again;
		// without it the new item is not drawn.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
}
