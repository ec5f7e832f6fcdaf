/*
 * Extends the Netroid ImageLoader with a second source. load checks the URL prefix: any other URL
 * goes to the normal network path, while an assets URL is decoded right away on the calling
 * thread. The result, a bitmap or an error, is then posted to the main looper, where the listener
 * gets onSuccess or onError followed by onFinish.
 */
package com.duowan.meow.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.RequestQueue;
import com.duowan.mobile.netroid.cache.BitmapImageCache;
import com.duowan.mobile.netroid.toolbox.ImageLoader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image loader that also reads "assets://&lt;path&gt;" URLs from the app's assets; every other URL is
 * loaded through the network as usual. Results are delivered on the main thread.
 */
public class SelfImageLoader extends ImageLoader {

    public static final String ASSETS_PREFIX = "assets://";

    private final Context mContext;

    public SelfImageLoader(RequestQueue queue, BitmapImageCache cache, Context context) {
        super(queue, cache);
        mContext = context.getApplicationContext();
    }

    @Override
    protected void load(String url, int maxWidth, int maxHeight, final Listener<Bitmap> listener) {
        // Non-asset URLs are passed on unchanged, and return skips the asset path.
        if (!url.startsWith(ASSETS_PREFIX)) {
            super.load(url, maxWidth, maxHeight, listener);
            return;
        }
        Bitmap bitmap = null;
        NetroidError error = null;
        try {
            // The open and the decode run on whatever thread called load.
            InputStream in = mContext.getAssets().open(url.substring(ASSETS_PREFIX.length()));
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                // Closing sits in finally, so the stream is closed even when decoding throws.
                in.close();
            }
            // decodeStream returns null for data it cannot read, which is turned into an error
            // here instead of a null success.
            if (bitmap == null) {
                error = new NetroidError("cannot decode image: " + url);
            }
        } catch (IOException e) {
            // Covers a failed open and also a failed close; after a successful decode but a failed
            // close, error is set, so the listener gets onError.
            error = new NetroidError(e);
        }
        // Copied into finals so the Runnable below can capture them.
        final Bitmap result = bitmap;
        final NetroidError failure = error;
        // Posting to the main looper runs the listener on the UI thread even when load was called
        // from another thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    listener.onSuccess(result);
                } else {
                    listener.onError(failure);
                }
                listener.onFinish();
            }
        });
    }
}
