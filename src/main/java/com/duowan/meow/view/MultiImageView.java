/*
 * Draws the appended bitmaps in one row from the left edge, each as a square 20 dip wide, with
 * left edges 1.4 widths apart. append and clear change the list and call invalidate so that onDraw
 * repaints. A null drawable or one that is not a BitmapDrawable is ignored.
 */
package com.duowan.meow.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.duowan.meow.utils.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class MultiImageView extends View {
	
	/**
	 * Field initializers run after the View constructor, so getContext() is already set here.
	 */
	private final int width = (int) ViewHelper.dipToPixels(getContext(), 20);
	private List<Bitmap> list = new ArrayList<Bitmap>();

	public MultiImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void append(Drawable drawable) {
		try {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			Bitmap bitmap = bitmapDrawable.getBitmap();
			list.add(bitmap);
			invalidate();
		} catch (NullPointerException e) {
			return;
		} catch (ClassCastException e) {
			return;
		}
	}
	
	public void clear() {
		list.clear();
		invalidate();
	}
	
	public boolean hasContent() {
		if (list.size() == 0) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		for (int i = 0; i < list.size(); i++) {
			Rect dst = getItemRect(i);
			try {
				canvas.drawBitmap(list.get(i), null, dst, null);
			} catch (NullPointerException e) {
			}
		}
	}
	
	private Rect getItemRect(int position) {
		Rect rect = new Rect();
		// At a width of 40 px, item 2 spans 112 to 152 px, which leaves 16 px gaps.
		rect.left = (int) (position * 1.4 * width);
		rect.right = rect.left + width;
		rect.top = 0;
		rect.bottom = width;
		return rect;
	}
}
