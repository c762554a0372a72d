/*
 * Adapts Android's LruCache as Volley's ImageCache, so that ImageLoader reads and stores decoded
 * bitmaps by key. Least recently used entries are evicted once the byte total passes the limit.
 */
package com.evlarex.imageloader;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The ImageLoader's memory cache, sized in bytes: an entry weighs its bitmap's byte count.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruCache(int maxSizeInBytes) {
        super(maxSizeInBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // A 100×100 ARGB_8888 bitmap weighs 40,000 bytes, so a 4,194,304-byte cache holds about
        // 104 of them.
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    public void clearBitmapCache() {
        evictAll();
    }
}
