/*
 * Downloads one image on a thread of its own that the constructor starts, writes the raw bytes to
 * the given file, decodes them, rescales the bitmap to the screen bounds in full-screen mode, and
 * passes it to the callback inside an ImageDisplayer. A static weak map from view to url lets each
 * step check whether a newer request has claimed the same view, and the result is dropped when it
 * has. When parallel is off, runs take turns on the shared downloadLock and are skipped if
 * stopDownloadImage came first. Failures deliver a displayer with a null bitmap.
 */
package com.jalvito.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.jalvito.App;
import com.jalvito.util.ConnectionStatus;
import com.jalvito.util.DialogUtil;
import com.jalvito.util.IOUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.SDCardManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Klasa pobierająca grafiki. Rozszerza wątki.
 */
public class ImageReceiver extends Thread {

	String url;
	String filename;

	ImageReceivedCallback callback;

	// is parallel downloading
	private boolean parallel = true;
	/**
	 * Shared lock for every instance: with parallel set to false, downloads run one at a time under
	 * it.
	 */
	public static Object downloadLock = new Object();
	int idThumb;
	private boolean isActive = true;
	private boolean isFullScreen = false;
	private LinearLayout ll = null;
	String path;
	/**
	 * Connection task flag. Means that process is canceled.
	 */
	private boolean isCancel;
	private ProgressBar progress = null;

	/**
	 * Maps each requested view to the url it should show. The view itself is the (weak) key, so a
	 * newer request for the same view replaces the url of an older one. ImageManager.getImage
	 * writes it for every request, also those served from the memory cache or a file.
	 */
	static Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	private PhotoToLoad p;

	private final WeakReference<View> viewReference;
	HashMap<String, SoftReference<Bitmap>> cache;
	HashMap<Integer, Bitmap> cacheThumb;

	/**
	 * True when the url now registered for the view is missing or differs from this request's url.
	 * A collected view reads back null and counts as reused. A null p, meaning the view was not an
	 * ImageView, is never reused.
	 */
	boolean imageViewReused(PhotoToLoad p) {
		boolean val = false;
		if (p != null) {
			String tag = imageViews.get(p.imageView.get());
			if (tag == null || !tag.equals(p.url))
				val = true;
		}
		return val;
	}

	/**
	 * Registers the url for the view before the thread starts, so any older receiver for the same
	 * view sees itself replaced. start() comes last so that run sees every field already set.
	 */
	public ImageReceiver(String url, ImageReceivedCallback callback,
			View view, String filename, int idThumb, boolean fullscreen) {
		this.viewReference = new WeakReference<View>(view);
		if (view instanceof ImageView) {
			WeakReference<ImageView> refIV = new WeakReference<ImageView>(
					(ImageView) view);
			imageViews.put((ImageView) view, url);
			p = new PhotoToLoad(url, refIV);
		}
		this.url = url;
		this.callback = callback;
		this.filename = filename;
		this.progress = null;
		this.idThumb = idThumb;
		this.isFullScreen = fullscreen;
		this.start();
	}

	/**
	 * Same as the other constructor, but also keeps ll, which is handed to the displayer in
	 * full-screen mode and on failure.
	 */
	public ImageReceiver(String url, ImageReceivedCallback callback,
			View view, String filename, int idThumb, boolean fullscreen,
			LinearLayout ll) {
		this.viewReference = new WeakReference<View>(view);
		if (view instanceof ImageView) {
			WeakReference<ImageView> refIV = new WeakReference<ImageView>(
					(ImageView) view);
			imageViews.put((ImageView) view, url);
			p = new PhotoToLoad(url, refIV);
		}
		this.url = url;
		this.callback = callback;
		this.filename = filename;
		this.progress = null;
		this.idThumb = idThumb;
		this.isFullScreen = fullscreen;
		this.ll = ll;
		this.start();
	}

	private void getImage() {
		try {
			// A null url reports an empty displayer straight away.
			if (url == null) {
				Bitmap nullBitmap = null;
				ImageDisplayer displayer = new ImageDisplayer(viewReference,
						nullBitmap, null);
				callback.onImageReceived(displayer);
			}

			// Skips the whole download when the view has already been given another url.
			if (imageViewReused(p) == false) {

				// Thrown so that the catch below reports the failure to the callback.
				if (ConnectionStatus.getConnectionStatus(App.getContext()) == ConnectionStatus.NO_CONNECTION) {
					throw new Exception("Connection problem");
				}

				HttpURLConnection conn = null;
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.connect();

				InputStream in = conn.getInputStream();

				// The whole response is held in memory, so the same bytes serve both the file
				// write and the fallback decode.
				byte[] stream = IOUtil.readBytes(in);

				File fileIn = new File(filename);
				// The key is the url hash followed by idThumb, e.g. hash 12345 and idThumb 7 give
				// "123457", the same form ImageManager builds from url hash and timestamp.
				String id = String.valueOf(url.hashCode())
						+ String.valueOf(idThumb);

				Bitmap tmpBmp;
				// The bytes are written to filename and decoded back from that file. If writing or
				// reading throws, the bitmap is decoded straight from the bytes in memory instead.
				try {
					IOUtil.writeData(fileIn, stream);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					options.inPurgeable = true;
					options.inScaled = true;

					FileInputStream fis = new FileInputStream(fileIn);
					tmpBmp = BitmapFactory.decodeStream(fis, null, options);
					fis.close();
				} catch (Exception e) {
					tmpBmp = BitmapFactory.decodeByteArray(stream, 0,
							stream.length);
				}

				if (isFullScreen) {

					int bitWidth = tmpBmp.getWidth();
					int bitHeight = tmpBmp.getHeight();

					float scaleFactor = 1;
					float scaleHeight = 1;
					float scaleWidth = 1;

					// format is width over height, e.g. 1000x500 gives 2.0 and 300x600 gives 0.5.
					Float format = (float) bitWidth / bitHeight;

					float IVheight;
					float HeaderSize = 0 * 6;
					// HeaderSize is zero, so IVheight equals App.getMaxHeight().
					IVheight = App.getMaxHeight() - 3 * HeaderSize;

					// Very tall images (below 0.4) and square or wide ones (1 and up) fit to the
					// max width when too wide. Tall ones also fit to width when narrower, and the
					// others fit to height, e.g. 1000x500 with max width 720 scales by 0.72 to
					// 720x360.
					if (format < 0.4 || format >= 1) {
						if (tmpBmp.getWidth() > App.getMaxWidth()) {
							scaleFactor = (App.getMaxWidth() / (float) tmpBmp
									.getWidth());
						} else if (format < 0.4) {
							scaleFactor = (App.getMaxWidth() / (float) tmpBmp
									.getWidth());
						} else {
							scaleFactor = (IVheight / (float) tmpBmp
									.getHeight());
						}
					} else if (format >= 0.4 && format <= 1) {
						if (tmpBmp.getWidth() > App.getMaxWidth()) {
							scaleFactor = (App.getMaxWidth() / (float) tmpBmp
									.getWidth());
						} else
							scaleFactor = (IVheight / (float) tmpBmp
									.getHeight());

						int newHeight = (int) (scaleFactor * tmpBmp.getHeight());
						if (newHeight > IVheight) {
							scaleFactor = (IVheight / tmpBmp.getHeight());
						}

					}

					int newHeight = (int) Math.floor(scaleFactor
							* tmpBmp.getHeight());
					int newWidth = (int) Math.floor(scaleFactor
							* tmpBmp.getWidth());

					scaleWidth = ((float) newWidth) / bitWidth;
					scaleHeight = ((float) newHeight) / bitHeight;

					// Last guard: if the floored width still exceeds the screen, both sides shrink
					// by the same ratio.
					if (newWidth > App.getMaxWidth()) {
						scaleFactor = (App.getMaxWidth() / (float) newWidth);

						newHeight = (int) (scaleFactor * newHeight);
						newWidth = (int) (scaleFactor * newWidth);

						scaleWidth = ((float) newWidth) / bitWidth;
						scaleHeight = ((float) newHeight) / bitHeight;

					}

					// matrix user for resizing bitmap
					Matrix matrix = new Matrix();
					// Width and height ratios come from the floored integer sizes, so the output
					// is newWidth by newHeight up to rounding.
					matrix.postScale(scaleWidth, scaleHeight);
					// recreate the new bitmap
					tmpBmp = Bitmap.createBitmap(tmpBmp, 0, 0,
							bitWidth, bitHeight, matrix, true);
				}

				LogUtil.logI(tmpBmp + "size");

				in.close();
				conn.disconnect();

				// Checked again because the view may have been reused during the slow download and
				// decode.
				if (imageViewReused(p) == false) {

					ImageDisplayer displayer;
					if (isFullScreen)
						displayer = new ImageDisplayer(viewReference, tmpBmp,
								id, ll);
					else
						displayer = new ImageDisplayer(viewReference, tmpBmp,
								id);

					// The file holding the raw bytes is overwritten with a JPEG at quality 100 and
					// registered with SDCardManager. The callback is reached only when the bitmap
					// is non-null and filename is non-empty.
					if (tmpBmp != null && filename != null
							&& filename.length() != 0) {
						try {
							FileOutputStream out = null;
							File file = null;
							try {
								file = new File(filename);
								out = new FileOutputStream(file);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
							tmpBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
							SDCardManager.getInstance().addFile(file);
							out.flush();
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Third check, after the file write, just before the view is updated.
						if (imageViewReused(p) == false)
							callback.onImageReceived(displayer);
					}
				}
			}
		} catch (Exception e1) {
			// On an Exception, a displayer with a null bitmap and an empty id goes to the callback
			// unless the view was reused.
			e1.printStackTrace();

			if (ll != null) {
				if (imageViewReused(p)) {
					return;
				}
				ImageDisplayer displayer = new ImageDisplayer(viewReference,
						null, "", ll);
				callback.onImageReceived(displayer);
			}
			if (imageViewReused(p) == false) {
				ImageDisplayer displayer = new ImageDisplayer(viewReference,
						null, "", ll);
				callback.onImageReceived(displayer);
			}

		} catch (Throwable e) {
			// Throwable also catches errors such as OutOfMemoryError, which are reported in a
			// dialog on the view's context instead of a callback.
			DialogUtil.showInfoDialog(viewReference.get().getContext(),
					"Za mało pamięci do wyświetlenia zdjęcia",
					"Brak pamięci w urządzeniu");
		}
	}

	/**
	 * parallel starts true and nothing in this class changes it, so getImage runs directly. The
	 * locked branch makes instances download one at a time.
	 */
	public void run() {
		if (parallel) {
			getImage();
		} else {
			synchronized (downloadLock) {
				if (isActive)
					getImage();
			}
		}
	}

	/**
	 * Only affects a run still waiting for downloadLock; a download already under way is not
	 * interrupted.
	 */
	public void stopDownloadImage() {
		this.isActive = false;
	}

	/**
	 * Checks if is task was canceled.
	 * 
	 * @return true, if canceled
	 */
	public boolean isCancel() {
		return isCancel;
	}

	/**
	 * Sets the cancel flag of the task.
	 * 
	 * @param isCancel true, if canceled
	 */
	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}

}
