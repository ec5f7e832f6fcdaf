// Stand-in for the Netroid HTTP library: an ImageView that shows the image of a URL, loaded with an
// ImageLoader as soon as the URL is set.
package com.duowan.mobile.netroid.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.toolbox.ImageLoader;

public class NetworkImageView extends ImageView {

    private String mUrl;
    private int mDefaultImageResId;
    private int mErrorImageResId;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shown while loading (0 = no image). */
    public void setDefaultImageResId(int defaultImageResId) {
        mDefaultImageResId = defaultImageResId;
    }

    /** Shown when loading fails (0 = no image). */
    public void setErrorImageResId(int errorImageResId) {
        mErrorImageResId = errorImageResId;
    }

    /** Call on the main thread; an answer for an older URL of this view is ignored. */
    public void setImageUrl(final String url, ImageLoader imageLoader) {
        boolean changed = url == null ? mUrl != null : !url.equals(mUrl);
        mUrl = url;
        if (changed) {
            showImage(mDefaultImageResId);
        }
        if (url == null) {
            return;
        }
        imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(Bitmap bitmap, boolean isImmediate) {
                if (url.equals(mUrl) && bitmap != null) {
                    setImageBitmap(bitmap);
                }
            }

            @Override
            public void onError(NetroidError error) {
                if (url.equals(mUrl)) {
                    showImage(mErrorImageResId);
                }
            }
        }, 0, 0);
    }

    private void showImage(int resId) {
        if (resId != 0) {
            setImageResource(resId);
        } else {
            setImageDrawable(null);
        }
    }

    public String getImageUrl() {
        return mUrl;
    }
}
