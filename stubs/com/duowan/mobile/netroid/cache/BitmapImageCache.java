// Stand-in for the Netroid HTTP library: memory cache of bitmaps, bounded by their size in bytes.
package com.duowan.mobile.netroid.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.duowan.mobile.netroid.toolbox.ImageLoader;

public class BitmapImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapImageCache(int maxSizeBytes) {
        super(maxSizeBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    @Override
    public Bitmap getBitmap(String key) {
        return get(key);
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        put(key, bitmap);
    }
}
