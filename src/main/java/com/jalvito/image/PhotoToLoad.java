/*
 * Pairs a requested url with a weak reference to the view it is meant for.
 */
package com.jalvito.image;

import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class PhotoToLoad {
	public String url;
	public WeakReference<ImageView> imageView;

	public PhotoToLoad(String url, WeakReference<ImageView> imageView) {
		this.url = url;
		this.imageView = imageView;
	}
}
