/*
 * Shows remote images in ImageViews through three tiers: a memory map, then a file per URL named
 * by FileCache, then an HTTP download into that file. DisplayImage records which URL each view
 * last asked for. It shows a memory hit at once; otherwise it shows the placeholder while a
 * PhotoLoader runs on the pool. The loader checks that record before loading, and again on the
 * main thread before setting the bitmap, so a view that has been given another URL keeps its newer
 * image.
 */
package com.elrodor.mei;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from their URLs: from memory when loaded before, else from the cache file, else
 * downloaded into that file off the main thread. The avatar placeholder stands in until then, and
 * stays when the load fails.
 */
public class ImageLoader {

    public FileCache fileCache;
    private final Map<String, Bitmap> mMemoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /**
     * Weak keys let views that are gone drop out of the map. Each value is the latest URL
     * requested for its view, which isReused compares against.
     */
    private final Map<ImageView, String> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * At most three loads run at once; the rest wait in the pool's queue.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);

    public ImageLoader(Context context) {
        fileCache = new FileCache(context);
    }

    public void DisplayImage(String strUrl, Activity activity, ImageView imageView) {
        mImageViews.put(imageView, strUrl);
        Bitmap bitmap = mMemoryCache.get(strUrl);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.avatar);
            mExecutor.execute(new PhotoLoader(strUrl, activity, imageView));
        }
    }

    private Bitmap getBitmap(String strUrl) {
        File file = fileCache.getFile(strUrl);
        // A decodable cache file skips the download; decodeFile gives null when the file is
        // missing or is not an image.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap != null)
            return bitmap;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(strUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int nRead;
            while ((nRead = in.read(buffer)) != -1)
                out.write(buffer, 0, nRead);
            out.close();
            in.close();
            connection.disconnect();
            bitmap = BitmapFactory.decodeFile(file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed or undecodable download leaves no file behind, so the next request goes to the
        // network again.
        if (bitmap == null)
            file.delete();
        return bitmap;
    }

    private boolean isReused(ImageView imageView, String strUrl) {
        // True when the view has since been given another URL, or when no URL is recorded for it.
        return !strUrl.equals(mImageViews.get(imageView));
    }

    private class PhotoLoader implements Runnable {
        private final String mUrl;
        private final Activity mActivity;
        private final ImageView mImageView;

        PhotoLoader(String strUrl, Activity activity, ImageView imageView) {
            mUrl = strUrl;
            mActivity = activity;
            mImageView = imageView;
        }

        @Override
        public void run() {
            if (isReused(mImageView, mUrl))
                return;
            final Bitmap bitmap = getBitmap(mUrl);
            if (bitmap == null)
                return;
            // Stored even when the view was reused, so later requests for this URL are served from
            // memory.
            mMemoryCache.put(mUrl, bitmap);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isReused(mImageView, mUrl))
                        mImageView.setImageBitmap(bitmap);
                }
            });
        }
    }
}
