/*
 * Acts as the memory cache for Volley's ImageLoader, keyed by url, with eviction driven by total
 * bitmap bytes rather than by entry count.
 */
package com.minoza;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's memory cache of images, sized by the bitmaps' bytes.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruImageCache(int maxBytes) {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Counting bytes makes maxBytes a byte budget. For example, a 4x4 ARGB_8888 bitmap costs 4
        // × 4 × 4 = 64.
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
}
