package com.elrodor.mei;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Names the cache file of each image URL: in the app's folder on external storage when it is
 * mounted, else in the app's cache folder.
 */
public class FileCache {

    private File mCacheDir;

    public FileCache(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            mCacheDir = context.getExternalCacheDir();
        // getExternalCacheDir gives null when external storage can't be used, so the internal
        // cache folder is the fallback.
        if (mCacheDir == null)
            mCacheDir = context.getCacheDir();
        mCacheDir = new File(mCacheDir, "images");
        mCacheDir.mkdirs();
    }

    public File getFile(String strUrl) {
        // The name is the URL's decimal hashCode, so the same URL always maps to the same file.
        return new File(mCacheDir, String.valueOf(strUrl.hashCode()));
    }
}
