/*
 * Process-wide singleton that fills ImageViews from three sources in turn: a memory LRU cache
 * keyed by url hash plus timestamp, then a file of the same name in the content directory, then a
 * background ImageTask. The pending task rides on the view as an AsyncDrawable placeholder, so a
 * newer request for that view can find and cancel it. The task uses the same link to check that it
 * is still the view's current one before showing its result.
 */
package com.jalvito.imageasync;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.jalvito.App;
import com.jalvito.util.LogUtil;
import com.jalvito.util.SDCardUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ImageManager {

	private static ImageManager instancemed;
	private static ImageManager instancelarge;
	private static ImageManager imageManager;
	private LruCache<String, Bitmap> mMemoryCache;
	HashMap<ImageView, ImageTask> tasks = new HashMap<ImageView, ImageTask>();
	private static Context ctx;

	/**
	 * Double-checked creation under the class lock, so concurrent first calls build only one
	 * manager.
	 */
	public static ImageManager getInstance() {
		if (imageManager == null) {
			synchronized (ImageManager.class) {
				if (imageManager == null) {
					imageManager = new ImageManager();
				}
			}
		}
		return imageManager;
	}

	private ImageManager() {
		initLruCache();
	}

	private void initLruCache() {

		ctx = App.getContext();
		final ActivityManager activityManager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		final int memClass = activityManager.getMemoryClass();

		// One eighth of the app's memory class in bytes, e.g. memClass 64 gives 8,388,608.
		final int cacheSize = 1024 * 1024 * memClass / 8;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in bytes rather than number
				// of items.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * Keeps the first bitmap stored under a key; null keys or bitmaps are ignored.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			if (getBitmapFromMemCache(key) == null) {
				mMemoryCache.put(key, bitmap);
			}
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public void getImage(ImageView iv, String url, int timestamp,
			Bitmap placeholderBmp) {
		LogUtil.logI(url);

		// Same key form as ImageTask.hashId, e.g. hash -123 and timestamp 45 give "-12345", so
		// memory and file entries match.
		String imageId = (String.valueOf(url.hashCode()))
				+ (String.valueOf(timestamp));
		Bitmap cachedMem = getBitmapFromMemCache(imageId);
		if (cachedMem == null) {
			// Proceeds unless the view already loads this url; a pending other url is cancelled.
			if (cancelPotentialWork(url, iv)) {
				String filename = SDCardUtil.getContentDir(App.getContext())
						+ imageId;
				File file = new File(filename);
				// A file hit is decoded on the calling thread and is not added to the memory
				// cache.
				if (file.exists()) {
					Bitmap bmp = BitmapFactory.decodeFile(file.toString());
					iv.setImageBitmap(bmp);
				} else {
					ImageTask task = new ImageTask(url, iv, timestamp);
					// The placeholder carries the task, so cancelPotentialWork and
					// ImageTask.onPostExecute can find it through the view.
					AsyncDrawable asyncDrawable = new AsyncDrawable(
							ctx.getResources(), placeholderBmp, task);
					iv.setImageDrawable(asyncDrawable);
					task.execute();
				}
			}
		} else {
			iv.setImageBitmap(getBitmapFromMemCache(imageId));
		}
	}

	public void clearMap() {
		tasks.clear();
	}

	/**
	 * If the view's pending task has the same url, ignoring case, it is left running and false is
	 * returned. If it has a different url, that task is cancelled and true is returned. A finished
	 * task is not pending.
	 */
	public static boolean cancelPotentialWork(String data, ImageView imageView) {
		boolean retVal = true;
		final ImageTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		// A task from a weakly held drawable may already be gone, in which case the method returns
		// true.
		if (bitmapWorkerTask != null && bitmapWorkerTask.getStatus() != AsyncTask.Status.FINISHED) {
			final String bitmapData = bitmapWorkerTask.url;
			if (!bitmapData.equalsIgnoreCase(data)) {
				bitmapWorkerTask.cancel(true);
			} else

				retVal = false;
		}
		return retVal;
	}

	/**
	 * Returns null for a null view, a drawable that is not an AsyncDrawable, or a task already
	 * collected.
	 */
	public static ImageTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}

		return null;
	}

	/**
	 * Shows the placeholder bitmap while holding its task weakly, so the drawable does not keep
	 * the task alive.
	 */
	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<ImageTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				ImageTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<ImageTask>(
					bitmapWorkerTask);
		}

		public ImageTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

}
