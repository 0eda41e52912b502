/*
 * Applies one decode or download result to its target view when run. A non-null bitmap is added to
 * ImageManager's memory cache under its id. It is then shown in an ImageView with the notification
 * animation, or a ClusterMapView is told an image is ready. A null bitmap falls back to decoding
 * fileName instead. The view is held weakly, so a collected view is skipped. The progress bar and
 * refresh button are public fields that callers may set after construction.
 */
package com.jalvito.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.jalvito.view.ClusterMapView;
import com.talnomex.starpin.R;

import java.lang.ref.WeakReference;

public class ImageDisplayer implements Runnable {
  public Bitmap bmp;
  public WeakReference<View> viewReference;
  String id;
  public ProgressBar progress;
  public boolean isFullscreen = false;
  public LinearLayout ll = null;
  public String fileName;
  public Button refreshBtn;

  public ImageDisplayer(WeakReference<View> viewReference, Bitmap bmp, String id){
    this.viewReference = viewReference;
    this.bmp = bmp;
    progress = null;
    this.id = id;
  }
  
  public ImageDisplayer(WeakReference<View> viewReference,
    Bitmap bmp, String id, LinearLayout ll) {
    this.viewReference = viewReference;
    this.bmp = bmp;
    progress = null;
    this.id = id;
    this.ll = ll;
  }

  public ImageDisplayer(WeakReference<View> viewReference, String fileName, String id){
    this.viewReference = viewReference;
    this.fileName = fileName;
    progress = null;
    this.id = id;
  }

  @Override
  public void run() {
    // Caching comes before the view checks, so the bitmap is stored even when the view is already
    // gone.
    if (bmp != null&&id!=null) {
      ImageManager.getInstance().addBitmapToMemoryCache(id, bmp);
    }
    if (bmp != null) {
      if (viewReference != null && viewReference.get() instanceof ImageView) {
        ImageView img = (ImageView) viewReference.get();
        img.setImageBitmap(bmp);
        final Animation animation = AnimationUtils.loadAnimation(
          img.getContext(), R.anim.notification);
        img.startAnimation(animation);
        img.refreshDrawableState();   
        return;
      } else if (viewReference != null&&viewReference.get() instanceof ClusterMapView) {
        ClusterMapView cmv = (ClusterMapView)viewReference.get();
        cmv.notifyImageSet();
        return;
      } 
      // Reached only when the view is neither an ImageView nor a ClusterMapView, or has been
      // collected.
      if (ll != null)
        ll.setVisibility(View.GONE);
    } else {
      if (ll != null) {
        progress.setVisibility(View.GONE);
        refreshBtn.setVisibility( View.VISIBLE);
      }
      if (viewReference != null && viewReference.get() instanceof ImageView) {
        ImageView img = (ImageView) viewReference.get();
        
        // decodeFile yields null for a missing or undecodable file, which leaves the ImageView
        // empty.
        img.setImageBitmap(BitmapFactory.decodeFile(fileName));
        final Animation animation = AnimationUtils.loadAnimation(
          img.getContext(), R.anim.notification);
        img.startAnimation(animation);
        img.refreshDrawableState();   
        return;
      } else if (viewReference != null&&viewReference.get() instanceof ClusterMapView) {
        ClusterMapView cmv = (ClusterMapView)viewReference.get();
        cmv.notifyImageSet();
        return;
      } 
    }
    // These final steps run only when no ImageView or ClusterMapView branch returned earlier.
    if(viewReference != null && viewReference.get() != null) viewReference.get().refreshDrawableState();
    if (progress != null)
      progress.setVisibility(View.GONE);
  }

}
