/*
 * Gives Volley's ImageLoader an LRU memory cache of bitmaps keyed by the string Volley passes,
 * limited by total bytes rather than entry count.
 */
package com.evvizo.tiku.until;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache for Volley's ImageLoader: an eighth of the app's memory class.
 */
public class VolleyImageCache implements ImageLoader.ImageCache {

    private final LruCache<String, Bitmap> cache;

    public VolleyImageCache(Context context) {
        int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // getMemoryClass is in megabytes, so 64 becomes 64 × 1024 × 1024 / 8 = 8,388,608 bytes.
        // sizeOf counts each bitmap's bytes against that limit, and the least recently used
        // entries are evicted once it is passed.
        cache = new LruCache<String, Bitmap>(memoryClass * 1024 * 1024 / 8) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    @Override
    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
