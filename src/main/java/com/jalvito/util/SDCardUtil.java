/*
 * Helpers for the external storage state and for the app's two cache content folders, which sit
 * under StorageUtil's disk cache directory with the package name in the path and are created when
 * missing.
 */
package com.jalvito.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class SDCardUtil {

    public static boolean isSDMounted() {   
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
            return true;
        else
            return false;
    }

    public static boolean checkGif(String name) {
            // Compares the text after the last hyphen, so "a-b-gif" counts as a GIF and "a.gif"
            // does not; with no hyphen the whole name is compared.
            String end = name.substring(name.lastIndexOf("-")+1);
            return "gif".equals(end);
    }

        public static File getContentDir(Context context) {
                String path = context.getPackageName();
                Environment.getExternalStorageDirectory();
                File dir = StorageUtil.getDiskCacheDir(context,path+"/cache/content/");
                if(!dir.exists())
                        dir.mkdirs();
                return dir;
        }
        
        public static File getContentDirBigPhoto(Context context) {
            String path = context.getPackageName();
            Environment.getExternalStorageDirectory();
            File dir = StorageUtil.getDiskCacheDir(context, path+"/cache/content/photo/");
            if(!dir.exists())
                    dir.mkdirs();
            return dir;
    }

}
