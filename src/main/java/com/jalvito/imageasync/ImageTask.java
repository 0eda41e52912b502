/*
 * Loads one view's bitmap in the background: it reads the cached file named by url hash plus
 * timestamp, or downloads the image and saves it as a JPEG there. The bitmap then goes into the
 * manager's memory cache. On the main thread it is shown only if the view's drawable still points
 * at this task. Cancellation is checked between steps, and only downloaded images play the
 * appearing animation.
 */
package com.jalvito.imageasync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.jalvito.App;
import com.jalvito.util.IOUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.SDCardUtil;
import com.talnomex.starpin.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageTask extends AsyncTask<String, Void, Bitmap> {

	public String url;
	String hashId;
	boolean isFromFile = false;
	int timestamp;

	ImageManager manager = ImageManager.getInstance();

	private final WeakReference<ImageView> imageViewReference;

	public ImageTask(String url, ImageView imageView, int timestamp) {
		this.url = url;
		this.imageViewReference = new WeakReference<ImageView>(imageView);
		// Same form as ImageManager's key, so memory and file lookups match what this task stores.
		this.hashId = (String.valueOf(url.hashCode()))
				+ (String.valueOf(timestamp));
		this.timestamp = timestamp;
	}

	@Override
	protected Bitmap doInBackground(String... params) {

		String filename = SDCardUtil.getContentDir(App.getContext()) + hashId;
		File file = new File(filename);

		Bitmap bmp;

		if (!file.exists()) {

			// Cancellation is checked before opening the connection, so a task replaced early does
			// no network work.
			if (isCancelled()) {

				return null;
			}
			InputStream in = null;
			HttpURLConnection conn = null;
			try {

				conn = (HttpURLConnection) new URL(url).openConnection();
				in = conn.getInputStream();
				conn.connect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The stream is closed before leaving, since a cancelled task will not decode it.
			if (isCancelled()) {
				IOUtil.close(in);
				return null;
			}

			bmp = BitmapFactory.decodeStream(in);
			IOUtil.close(in);
			if (conn != null)
				conn.disconnect();
			if (bmp == null) {
				LogUtil.logD(url);
			} else {

				FileOutputStream fos;
				try {
					// Saving under filename lets the next request for this url and timestamp take
					// the file path instead of the network.
					fos = new FileOutputStream(filename);
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		} else {

			if (isCancelled()) {

				return null;
			}

			bmp = BitmapFactory.decodeFile(file.toString());
			isFromFile = true;

		}

		// Last cancellation check, so a cancelled task never adds its bitmap to the memory cache.
		if (isCancelled()) {

			bmp = null;
		} else if (bmp == null) {
			LogUtil.logD(url);
		} else {
			manager.addBitmapToMemoryCache(hashId, bmp);
		}
		return bmp;
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
		if (isCancelled()) {
			bmp = null;

		}

		if (imageViewReference != null && bmp != null) {
			final ImageView imageView = imageViewReference.get();
			final ImageTask bitmapWorkerTask = ImageManager
					.getBitmapWorkerTask(imageView);
			// Identity comparison: a newer task or a plain bitmap set on the view makes this
			// result be dropped.
			if (this == bitmapWorkerTask && imageView != null) {

				imageView.setImageBitmap(bmp);
				// Only freshly downloaded images play the notification animation; file loads
				// appear without it.
				if (!isFromFile) {
					Animation anim = AnimationUtils.loadAnimation(
							imageView.getContext(), R.anim.notification);
					imageView.startAnimation(anim);
				}
			}
		}
	}

	public String getUrl() {
		return url;
	}
}
