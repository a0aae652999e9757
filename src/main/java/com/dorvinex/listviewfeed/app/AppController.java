/*
 * Keeps the running Application in a static field from onCreate. On first request it builds one
 * Volley ImageLoader over a single request queue and an in-memory LRU bitmap cache, which every
 * later caller shares.
 */
package com.dorvinex.listviewfeed.app;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The application: one Volley queue and one image loader, with a memory cache, for every list.
 */
public class AppController extends Application {

    private static AppController mInstance;

    private ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this has run.
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public ImageLoader getImageLoader() {
        // Built lazily once; later calls return the same loader, queue and cache.
        if (mImageLoader == null) {
            RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
            // A tenth of the heap, in kilobytes
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 10)) {
                // Sizes are in kilobytes to match the capacity. With a 256 MB heap the cache holds
                // 26214 KB, and a 1000x1000 ARGB_8888 bitmap (4,000,000 bytes) counts as 3906.
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
            mImageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }
}
