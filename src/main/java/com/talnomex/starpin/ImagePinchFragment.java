/*
 * Fragment version of the zoomable image screen, for use where several images are paged. The URL
 * may be set before or after the view is created. Whichever of setImgUrl or onCreateView runs
 * second starts the load, and imgInitialized limits each instance to one load. Zoom changes
 * reported by the image view are passed on to the listener set by the host, and each resume after
 * the load resets the zoom.
 */
package com.talnomex.starpin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvito.image.ImageDisplayer;
import com.jalvito.image.ImageReceivedCallback;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.view.TouchImageView;
import com.jalvito.view.TouchImageView.OnViewPagerEnableListener;

public class ImagePinchFragment extends Fragment implements
		ImageReceivedCallback {

	TouchImageView.OnViewPagerEnableListener listener;

	/**
	 * Must be set before the image is zoomed, since the zoom callback calls it without a null
	 * check.
	 */
	public void setListener(OnViewPagerEnableListener listener) {
		this.listener = listener;
	}

	TouchImageView imgView;

	@Override
	public void onImageReceived(ImageDisplayer displayer) {
		getActivity().runOnUiThread(displayer);
	}

	View main;

	String imgUrl = "";
	boolean imgInitialized = false;

	/**
	 * If the view already exists the load starts now, otherwise onCreateView starts it. Once a
	 * load has run, a later call stores the URL but loads nothing.
	 */
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
		
		if (imgView != null)
			initImage();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		main = inflater.inflate(R.layout.image_pinch, container, false);

		imgView = (TouchImageView) main.findViewById(R.id.image);

		imgView.setZoomedListener(new OnViewPagerEnableListener() {
			@Override
			public void onChange(boolean isZoomed) {
				listener.onChange(isZoomed);
			}
		});

		// The empty default means no URL was set yet, so loading waits for setImgUrl.
		if (!imgUrl.equals(""))
			initImage();

		return main;
	}

	/**
	 * Needs imgView, so it may only run after onCreateView has found it.
	 */
	public void initImage() {
		if (!imgInitialized) {
			imgInitialized = true;
			Bitmap photoPlaceHolder = BitmapFactory.decodeResource(
					getActivity().getResources(),
					R.drawable.placeholder_photo_timeline);

			ImageManager.getInstance().getImage(imgView, imgUrl,
					1, photoPlaceHolder);
		}
	}

	public class ImageHandlerHandler extends Handler {
	}

	@Override
	public void onResume() {
		// Only resets the scale once an image load has started, so an image seen earlier comes
		// back unzoomed.
		if (imgInitialized) {
			imgView.scaleToDefault();
		}

		super.onResume();
	}
}
