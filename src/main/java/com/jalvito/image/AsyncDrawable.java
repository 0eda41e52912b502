package com.jalvito.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Placeholder drawable that remembers which ImageReceiver is loading into its ImageView, so a
 * later request for the same view can find and cancel it.
 */
public class AsyncDrawable extends BitmapDrawable {
  /**
   * Weak, so the drawable does not keep a finished or abandoned receiver alive.
   */
  private final WeakReference<ImageReceiver> bitmapWorkerTaskReference;

  public AsyncDrawable(Resources res, Bitmap bitmap,
                ImageReceiver bitmapWorkerTask) {
      super(res, bitmap);
      bitmapWorkerTaskReference =
          new WeakReference<ImageReceiver>(bitmapWorkerTask);
  }

  public ImageReceiver getBitmapWorkerTask() {
      // Null once the receiver has been garbage collected.
      return bitmapWorkerTaskReference.get();
  }
 
  private static ImageReceiver getBitmapWorkerTask(ImageView imageView) {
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
   * Returns false only when the view is busy with the same url; the url comparison ignores
   * case.
   */
  public static boolean cancelPotentialWork(String url, ImageView imageView) {
    
      final ImageReceiver bitmapWorkerTask = getBitmapWorkerTask(imageView);

      if (bitmapWorkerTask != null) {
          // The attached task loads another url
          if (!bitmapWorkerTask.url.equalsIgnoreCase(url)) {
              // Cancel previous task
              bitmapWorkerTask.setCancel(true);
          } else {
              // The same url is being loaded for this view
              return false;
          }
      }
      // No task associated with the ImageView, or an existing task was
      // cancelled
      return true;
  }

}
