/*
 * Holds process-wide Volley state: init builds a plain request queue, a second queue over an
 * SslHttpStack, and an ImageLoader that fetches through the plain queue and caches bitmaps in a
 * BitmapLruCache. Each getter throws IllegalStateException until init has run, so init must come
 * first.
 */
package com.evlarex.imageloader;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class Search4BBMVolley {
    private static RequestQueue mRequestQueue;
    private static RequestQueue mSSLRequestQueue;
    private static ImageLoader mImageLoader;
    private static BitmapLruCache mBitmapCache;

    public static void init(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
        mSSLRequestQueue = Volley.newRequestQueue(context, new SslHttpStack(true));

        // Takes a quarter of the VM's maximum heap; for example, a 256 MB limit gives 67108864,
        // which the int cast passes to the cache.
        long cacheSize = Runtime.getRuntime().maxMemory() / 4;

        mBitmapCache = new BitmapLruCache((int) cacheSize);
        mImageLoader = new ImageLoader(mRequestQueue, mBitmapCache);
    }

    public static RequestQueue getRequestQueue() {
        if (mRequestQueue != null) {
            return mRequestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }

    public static RequestQueue getSSLRequestQueue() {
        if (mSSLRequestQueue != null) {
            return mSSLRequestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }

    /**
     * Returns the ImageLoader backed by the shared bitmap memory cache.
     */
    public static ImageLoader getImageLoader() {
        if (mImageLoader != null) {
            return mImageLoader;
        } else {
            throw new IllegalStateException("ImageLoader not initialized");
        }
    }

    /**
     * There is no null check here, so init must have run before this is called.
     */
    public static void clearCache() {
        mBitmapCache.clearBitmapCache();
    }
}
