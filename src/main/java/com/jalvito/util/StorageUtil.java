/*
 * Chooses the cache directory for a named subfolder, preferring external storage.
 */
package com.jalvito.util;

import java.io.File;

import android.content.Context;
import android.os.Environment;

public class StorageUtil {

	/** uniqueName inside the external cache dir when storage is mounted, else the internal one. */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File cacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			cacheDir = context.getExternalCacheDir();
		// getExternalCacheDir can return null even when storage reports mounted; the internal
		// cache dir is the fallback in both cases.
		if (cacheDir == null)
			cacheDir = context.getCacheDir();
		// Only a File path is built here; the folder is not created.
		return new File(cacheDir, uniqueName);
	}
}
