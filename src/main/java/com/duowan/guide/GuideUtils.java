/*
 * Decides whether to show the Guide activity and starts it; otherwise it tells listeners the guide
 * is done through a local broadcast of GUIDE_COMPLETE_ACTION. startGuide checks a
 * shared-preferences flag keyed by the app version name. forceGuide skips that check, verifies
 * that the asset folder has entries, normalizes the folder name and starts Guide in a new task.
 * The Parcelable members carry no fields.
 */
package com.duowan.guide;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class GuideUtils implements Parcelable {

	public static final String GUIDE_COMPLETE_ACTION = "guide.intent.action.complete";
	
	/*** 启动引导页时传递图片文件夹所用的key */
	public static final String KEY_FOLDER = "folder";
	
	/*** 本地存储的名称 */
	protected static final String PREF_GUIDE = "duowan_guide";
	
	/*** tag */
	protected static final String TAG = GuideUtils.class.getSimpleName();

	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Shows the guide only while this version name has not been marked as guided; otherwise
	 * completion is broadcast at once.
	 */
	public void startGuide(Context ctx, String folder) {
		if (isGuideNeed(ctx))
			forceGuide(ctx, folder);
		else {
			Log.i(TAG, "No need to start guide.");
			onComplete(ctx);
		}
	}
	
	public void forceGuide(Context ctx, String folder){
		boolean isVerified = verify(ctx, folder);
		if (!isVerified) {
			onComplete(ctx);
		} else {
			int length = folder.length();
			// Drops one trailing separator, so "guide/" becomes "guide", because Guide appends "/"
			// itself.
			String s = File.separator.equals(folder.substring(length - 1, length)) ? folder.substring(0, length - 1) : folder;
			Intent it = new Intent(ctx, Guide.class);
			it.putExtra(KEY_FOLDER, s);
			// NEW_TASK lets the activity start from a context that is not an activity.
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(it);
		}
	}

	/**
	 * Returns true only when folder is non-empty and lists at least one asset, with an IOException
	 * counting as no entries. On failure it sends the completion broadcast itself.
	 */
	public boolean verify(Context ctx, String folder) {
		boolean isVerified = false;
		if (TextUtils.isEmpty(folder)) {
			onComplete(ctx);
		} else {
			String[] mImageNames = null;
			try {
				mImageNames = ctx.getAssets().list(folder);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (mImageNames == null || mImageNames.length == 0) {
				onComplete(ctx);
			} else {
				isVerified = true;
			}
		}
		return isVerified;
	}

	private void onComplete(Context ctx) {
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(GUIDE_COMPLETE_ACTION));
	}
	
	/**
	 * The flag is stored per version name, so a new version name needs the guide again.
	 */
	private boolean isGuideNeed(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREF_GUIDE, Context.MODE_PRIVATE);
		boolean bool = sp.getBoolean(getAppVersionName(context), false);
		return !bool;
	}
	
	/**
	 * Falls back to "01.00.00" when the version name is null or empty, or when the package lookup
	 * throws.
	 */
	protected static String getAppVersionName(Context context) {
		String versionName;
		try {
			String versionInit = "01.00.00";
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return versionInit;
			}
		} catch (Exception e) {
			versionName = "01.00.00";
		}
		return versionName;
	}

	/**
	 * Nothing is written and createFromParcel returns a new instance, since the class holds no
	 * instance state.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Creator<GuideUtils> CREATOR = new Creator<GuideUtils>() {
		public GuideUtils createFromParcel(Parcel source) {
			return new GuideUtils();
		}

		public GuideUtils[] newArray(int size) {
			return new GuideUtils[size];
		}
	};
}
