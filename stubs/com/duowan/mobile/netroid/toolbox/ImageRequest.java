// Stand-in for the Netroid HTTP library: a request whose answer is decoded into a Bitmap.
package com.duowan.mobile.netroid.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.NetworkResponse;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.Response;
import com.duowan.mobile.netroid.ServerError;

public class ImageRequest extends Request<Bitmap> {

    private final int mMaxWidth;
    private final int mMaxHeight;

    /** maxWidth/maxHeight of 0 mean no limit. */
    public ImageRequest(String url, Listener<Bitmap> listener, int maxWidth, int maxHeight) {
        super(url, listener);
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        if (response.statusCode != 200) {
            return Response.error(new ServerError(response));
        }
        Bitmap bitmap = decode(response.data, mMaxWidth, mMaxHeight);
        if (bitmap == null) {
            return Response.error(new NetroidError("cannot decode image: " + getUrl()));
        }
        return Response.success(bitmap, response);
    }

    /** Decodes the bytes, sampled down so that the bitmap is not much larger than the limits; null if not an image. */
    public static Bitmap decode(byte[] data, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (maxWidth > 0 || maxHeight > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            // Samples by powers of two only, so a 1000 px width with limit 300 gives 500.
            // Netroid's ImageRequest then scales the bitmap to fit.
            while ((maxWidth > 0 && options.outWidth / (sample * 2) >= maxWidth)
                    || (maxHeight > 0 && options.outHeight / (sample * 2) >= maxHeight)) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
