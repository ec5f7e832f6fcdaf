// Stand-in for the Netroid HTTP library: loads images by URL through the request queue, keeping the
// bitmaps in a memory cache; listeners are called on the main looper (at once for cache hits).
package com.duowan.mobile.netroid.toolbox;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.RequestQueue;

public class ImageLoader {

    public interface ImageCache {
        Bitmap getBitmap(String key);

        void putBitmap(String key, Bitmap bitmap);
    }

    public interface ImageListener {
        /** bitmap is null while the image is still loading. */
        void onResponse(Bitmap bitmap, boolean isImmediate);

        void onError(NetroidError error);
    }

    private final RequestQueue mRequestQueue;
    private final ImageCache mCache;

    public ImageLoader(RequestQueue queue, ImageCache cache) {
        mRequestQueue = queue;
        mCache = cache;
    }

    /** Call on the main thread. */
    public void get(String url, final ImageListener listener, int maxWidth, int maxHeight) {
        final String key = "#W" + maxWidth + "#H" + maxHeight + url;
        Bitmap cached = mCache.getBitmap(key);
        if (cached != null) {
            listener.onResponse(cached, true);
            return;
        }
        listener.onResponse(null, true);
        load(url, maxWidth, maxHeight, new Listener<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                mCache.putBitmap(key, bitmap);
                listener.onResponse(bitmap, false);
            }

            @Override
            public void onError(NetroidError error) {
                listener.onError(error);
            }
        });
    }

    /**
     * Loads one image and calls the listener (onSuccess or onError, then onFinish) on the main looper.
     * By default the image is fetched with an ImageRequest on the request queue.
     */
    protected void load(String url, int maxWidth, int maxHeight, Listener<Bitmap> listener) {
        mRequestQueue.add(new ImageRequest(url, listener, maxWidth, maxHeight));
    }

    /** Shows defaultImageResId while loading, then the bitmap, or errorImageResId on failure (0 = none). */
    public static ImageListener getImageListener(final ImageView view, final int defaultImageResId,
                                                 final int errorImageResId) {
        return new ImageListener() {
            @Override
            public void onResponse(Bitmap bitmap, boolean isImmediate) {
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                } else if (defaultImageResId != 0) {
                    view.setImageResource(defaultImageResId);
                }
            }

            @Override
            public void onError(NetroidError error) {
                if (errorImageResId != 0) {
                    view.setImageResource(errorImageResId);
                }
            }
        };
    }
}
