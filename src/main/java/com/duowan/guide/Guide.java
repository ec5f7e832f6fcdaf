/*
 * Shows a full-screen, swipeable sequence of images read from an asset folder and closes itself
 * once the user drags past the last one. onCreate builds a ViewPager whose adapter creates one
 * ImageView per asset, decoding each file into a screen-sized bitmap through setPic. onTouch
 * watches the same pager for a leftward drag on the last page. When it sees one, it records the
 * guide as seen for this app version in shared preferences, then sends a local completion
 * broadcast and finishes. The back key is ignored, so that drag is the only way out.
 */
package com.duowan.guide;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class Guide extends Activity implements View.OnTouchListener {
    /*** Log tag */
    private final String TAG = "Guide";

    /*** Image folder path */
    private String folder;

    /*** Pager showing the guide images */
    private ViewPager mViewPager;

    /*** Image file names in the folder */
    private String[] mImageNames;

    /**
     * X position of the last ACTION_DOWN, in pixels, which each later ACTION_MOVE is measured
     * against.
     */
    private int lastX = 0;
    /**
     * Set on the first qualifying drag so that further move events in the same gesture don't
     * repeat the save, broadcast and finish.
     */
    private boolean finished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewPager = new ViewPager(this);
        mViewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mViewPager.setOnTouchListener(this);
        setContentView(mViewPager);

        // The folder name comes from the launching intent, and GuideUtils.forceGuide strips any
        // trailing separator from it, so asset paths below are built as folder + "/" + name.
        folder = getIntent().getStringExtra(GuideUtils.KEY_FOLDER);
        try {
            mImageNames = getAssets().list(folder);
        } catch (IOException e) {
            e.printStackTrace();
        }

        mViewPager.setAdapter(new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are keyed by the ImageView itself, which is what instantiateItem returns.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(Guide.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                InputStream is;
                try {
                    is = Guide.this.getAssets().open(folder + "/" + mImageNames[position]);
                    imageView.setImageBitmap(setPic(is));
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "OutOfMemoryError : You need to limit you local image.");
                }

                // The page is added even when opening or decoding failed, leaving it blank.
                container.addView(imageView, 0);
                return imageView;
            }

            @Override
            public int getCount() {
                return mImageNames.length;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    /**
     * Reads the stream twice: first only the image bounds, then the pixels with inSampleSize set
     * to the smaller of the width and height ratios to the screen. Example: a 2160x3840 image on a
     * 1080x1920 screen gives min(2, 2) = 2, so it decodes at about 1080x1920. An image no larger
     * than the screen gives 0, which BitmapFactory treats like 1. The stream must support reset()
     * to rewind between the passes.
     */
    private Bitmap setPic(InputStream is) throws IOException {
        // Get the dimensions of the screen
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int targetW = size.x;
        int targetH = size.y;
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;
        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);
        // Decode the image file into a Bitmap sized to fill the screen
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;
        is.reset();
        return BitmapFactory.decodeStream(is, null, bmOptions);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * An empty override without super, so the back key never closes the guide.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Tells listeners of the completion action that the guide is done, the same action GuideUtils
     * sends when no guide is shown.
     */
    private void finishActivity() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(GuideUtils.GUIDE_COMPLETE_ACTION));
        finish();
    }

    /**
     * Marks the guide as seen under the current version name, the key GuideUtils.isGuideNeed
     * reads, so the guide reappears only when the version name changes; commit() writes before
     * finishActivity runs.
     */
    private void setGuided() {
        SharedPreferences.Editor editor = getSharedPreferences(GuideUtils.PREF_GUIDE, Activity.MODE_PRIVATE).edit();
        editor.putBoolean(GuideUtils.getAppVersionName(this), true);
        editor.commit();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastX = (int) event.getX();
            break;
        case MotionEvent.ACTION_MOVE:
            // Example: a down at x=500 and a move to x=380 gives 120 > 100, a leftward drag. It
            // ends the guide only when the pager is on its last page.
            if (!finished && lastX - event.getX() > 100) {
                if (mViewPager.getCurrentItem() == mViewPager.getAdapter().getCount() - 1) {
                    finished = true;
                    setGuided();
                    finishActivity();
                }
            }
            break;
        default:
            break;
        }
        // Returning false leaves the event to the ViewPager, so normal paging still works.
        return false;
    }
}
