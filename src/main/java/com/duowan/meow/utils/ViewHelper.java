/*
 * Small view helpers: one converts dip to pixels, one builds a blank spacer 48 dip high for a
 * list, and three show custom toasts. Each toast method inflates the same network_toast layout and
 * shows it in a Toast built on the application context. toast puts the given text in it with a
 * short duration. tips and evitips set no text; they give the text view a background image and a
 * long duration.
 */
package com.duowan.meow.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.meow.R;

public class ViewHelper {
	public static float dipToPixels(Context context, float dip) {
		// The value is scaled by screen density. At density 2.0, 48 dip gives 96 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources()
				.getDisplayMetrics());
	}

	public static View getPlaceHeader(Context context) {
		View v = new View(context);
		// AbsListView.LayoutParams is the params type list views give their children, so this view
		// can be added to a list as a header.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				(int) ViewHelper.dipToPixels(context, 48));
		v.setLayoutParams(params);
		return v;
	}

	public static void toast(Context context,String content) {//错误提示
		Toast toast = new Toast(context.getApplicationContext());
		toast.setDuration(Toast.LENGTH_SHORT);
		LayoutInflater layout = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View toastView = layout.inflate(R.layout.network_toast, null);
		TextView contentView = (TextView) toastView
				.findViewById(R.id.network_prompt_text);
		contentView.setText(content);
		toast.setView(toastView);
		toast.show();
	}
	
	public static void tips(Context context){//bottom tips		
		Toast toast = new Toast(context.getApplicationContext());
		LayoutInflater layout = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View toastView = layout.inflate(R.layout.network_toast, null);
		TextView contentView = (TextView) toastView
				.findViewById(R.id.network_prompt_text);
		contentView.setBackgroundResource(R.drawable.bh_tips);
		toast.setView(toastView);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
	
	public static void evitips(Context context){//evi tips
		Toast toast = new Toast(context.getApplicationContext());
		// Toast margins are fractions of the container size; the vertical 0.63 moves the toast
		// well away from its gravity edge.
		toast.setMargin(0.0f, 0.63f);
		LayoutInflater layout = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View toastView = layout.inflate(R.layout.network_toast, null);
		TextView contentView = (TextView) toastView
				.findViewById(R.id.network_prompt_text);
		contentView.setBackgroundResource(R.drawable.evi);
		toast.setView(toastView);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
		
	}
}
