/*
 * Keeps one process-wide in-memory LRU cache of bitmaps and routes image requests through it.
 * getImage first checks that cache. If there is no hit, it looks for a file in the SD-card content
 * directory, which ImageDecoder decodes on its own thread. Otherwise it starts an ImageReceiver
 * download when a connection exists. Decoded results come back as ImageDisplayer objects, and
 * running one fills the cache. The fromWww flag skips the cache and the file and downloads
 * directly. The static cache and context are created by the first getInstance call.
 */
package com.jalvito.image;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.jalvito.App;
import com.jalvito.util.ConnectionStatus;
import com.jalvito.util.LogUtil;
import com.jalvito.util.SDCardUtil;

import java.io.File;

public class ImageManager {
  private static ImageManager imageManager;
  /**
   * Static, but created only in initLruCache, so clearLruCache and every lookup need getInstance
   * to have run first.
   */
  private static LruCache<String, Bitmap> mMemoryCache;
  public static int fileToDownload;
  public final static String BIG_PHOTO_SUFFIX = "Big";
  /**
   * Set in initLruCache; getImage calls getInstance before reading it for the connection checks.
   */
  private static Context ctx;
  private ImageManager() {
    initLruCache();
  }

  private void initLruCache() {

    ctx = App.getContext();
    final int memClass = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    // The budget is one eighth of the app's memory class, in bytes: a 64 MB class gives
    // 1024*1024*64/8 = 8,388,608 bytes.
    final int cacheSize = 1024 * 1024 * memClass / 8;
    mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
      // Each entry is weighed by its pixel buffer size, so a 100x100 ARGB_8888 bitmap (400 row
      // bytes) counts as 40,000 bytes against the budget.
      @Override
      protected int sizeOf(String key, Bitmap bitmap) {
        // The cache size will be measured in bytes rather than number
        // of items.
        return bitmap.getRowBytes() * bitmap.getHeight();
      }
    };
    
  }

  public static void clearLruCache(){
    mMemoryCache.evictAll();
  }
  /**
   * Checks for null again inside the class lock, so a thread that waited on the lock does not
   * build a second instance.
   */
  public static ImageManager getInstance() {
    if (imageManager == null)
      synchronized (ImageManager.class) {
        if (imageManager == null) {
          imageManager = new ImageManager();
        }
      }
    return imageManager;
  }

  /**
   * Keeps the first bitmap stored under a key; a later bitmap for the same key is dropped rather
   * than replacing it.
   */
  public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
    if (getBitmapFromMemCache(key) == null) {
      mMemoryCache.put(key, bitmap);
    }
  }

  public Bitmap getBitmapFromMemCache(String key) {
    return mMemoryCache.get(key);
  }

  public static void getImage(View imageView, int id, Context mContext, String photo, ImageReceivedCallback callback, boolean fullScreen) {
	  getImage(imageView, id, mContext, photo, callback, fullScreen, false);
  }
  
  public static void getImage(View imageView, int id, Context mContext, String photo, ImageReceivedCallback callback, boolean fullScreen, boolean fromWww) {
    
    // The key is the photo string's hash followed by id, so hash 5821 with id 1 gives "58211". The
    // disk file name below uses the same text.
    String cacheKey = String.valueOf(photo.hashCode()) + String.valueOf(id);
    Bitmap bmp = getInstance().getBitmapFromMemCache(cacheKey);
    // The view now shows this photo, so a download still running for its older one is dropped.
    if (imageView instanceof ImageView) ImageReceiver.imageViews.put((ImageView) imageView, photo);
    
	// Downloads directly, ignoring both the memory cache and any file on disk. The target file
	// name here is the bare hash without id, and nothing starts when offline.
	if(fromWww){
		String photoName = String.valueOf(photo.hashCode());
		String filename;
		if (fullScreen) filename = SDCardUtil.getContentDirBigPhoto(mContext) + "/" + photoName;
	    else filename = SDCardUtil.getContentDir(mContext) + "/" + photoName;
		
		if(ConnectionStatus.getConnectionStatus(ctx) != ConnectionStatus.NO_CONNECTION) new ImageReceiver(photo, callback, imageView, filename, id,
	            fullScreen);
	}else{
		  if (bmp != null) {
				  if(imageView != null && imageView instanceof ImageView){
					  ((ImageView)imageView).setImageBitmap(bmp);
				  }
			    LogUtil.logI("found in cache");
		  } else {
			    String photoName = String.valueOf(photo.hashCode()) + String.valueOf(id);

			    File photoFile;

			    if (fullScreen)
			      photoFile = new File(SDCardUtil.getContentDirBigPhoto(mContext) + "/" + photoName);
			    else
			      photoFile = new File(SDCardUtil.getContentDir(mContext) + "/" + photoName);

			    if (photoFile.exists()) {
			      // ImageDisplayer caches the result under cacheKey, the same key that was looked
			      // up above.
			      new ImageDecoder(photoFile.toString(), callback, imageView, cacheKey);
			    } else {
			      String filename;
			      if (fullScreen)
			        filename = SDCardUtil.getContentDirBigPhoto(mContext) + "/" + photoName;
			      else
			        filename = SDCardUtil.getContentDir(mContext) + "/" + photoName;

			      // With no connection and no file, nothing is requested and the view keeps what
			      // it had.
			      if(ConnectionStatus.getConnectionStatus(ctx) != ConnectionStatus.NO_CONNECTION) {
				      if (imageView instanceof ImageView) {
				          // The placeholder drawable holds the download task weakly, so
				          // AsyncDrawable.cancelPotentialWork can find and cancel it when the view
				          // is reused.
				          AsyncDrawable ad = new AsyncDrawable(
				        		  ctx.getResources(), null, new ImageReceiver(photo, callback, imageView, filename, id,
				                  fullScreen));
				          ((ImageView)imageView).setImageDrawable(ad);
				      } else {
				        new ImageReceiver(photo, callback, imageView, filename, id,
				                  fullScreen);
				      }
			      }
			    }
			  }
	  }
    
  }
  /**
   * Synchronous lookup: it checks the memory cache under the bare hash, or else decodes, on the
   * calling thread, the file named hash plus "1" in the normal content directory. Returns null
   * when neither exists, and the decoded result is not added to the cache.
   */
  public static Bitmap getImageBitmap(String photo, Context mContext) {

	    String cacheKey = String.valueOf(photo.hashCode());
	    Bitmap bmp = getInstance().getBitmapFromMemCache(cacheKey);
	    
	    
	    if (bmp != null) {
	        
	        LogUtil.logI("found in cache");
	      } else {
	        String photoName = String.valueOf(photo.hashCode()) + String.valueOf(1);
	        File photoFile = new File(SDCardUtil.getContentDir(mContext) + "/" + photoName);

	        if (photoFile.exists()) {
	          bmp = BitmapFactory.decodeFile(photoFile.toString());     
	        }else{
	        	  bmp = null;
	        }
	        
	      }
		
	    return bmp;
	    
  }
  
  /**
   * Checks only the disk file, with the same name getImageBitmap reads, and never the memory
   * cache.
   */
  public static boolean checkIfExistBitmap(String photo, Context mContext) {

	    
	    String photoName = String.valueOf(photo.hashCode()) + String.valueOf(1);
        File photoFile = new File(SDCardUtil.getContentDir(mContext) + "/" + photoName);

        return photoFile.exists();
	    
	    
  }
  
  
}
