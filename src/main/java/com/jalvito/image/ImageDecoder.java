/*
 * Decodes one image file on a background thread that starts as soon as the object is constructed.
 * It then passes the bitmap, the weakly held view and idThumb (used as the cache key) to the
 * callback as an ImageDisplayer.
 */
package com.jalvito.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.lang.ref.WeakReference;

public class ImageDecoder extends Thread {
  String fileName;
  ImageReceivedCallback callback;
  WeakReference<View> view;
  String idThumb;
  public ImageDecoder(String fileName, ImageReceivedCallback callback, View view, String idThumb) {
    this.fileName = fileName;
    this.callback = callback;
    this.view = new WeakReference<View>(view);
    this.idThumb = idThumb;
    start();
  }
  
  @Override
  public void run() {
    Bitmap bmp = BitmapFactory.decodeFile(fileName);
    callback.onImageReceived(new ImageDisplayer(view, bmp, idThumb));
  }
}
