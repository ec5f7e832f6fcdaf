/*
 * Sets up one shared HTTP stack and builds server URLs, image requests and the login call on top
 * of it. init must run first: it creates the request queue with a disk cache and a user-agent
 * string, the in-memory bitmap cache, the image loader and the file downloader, starts the queue
 * and records the screen width. The accessors throw IllegalStateException until then. Image-host
 * URLs gain a width suffix from getSuitableValue before reaching the loader.
 */
package com.duowan.meow.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.duowan.meow.R;
import com.duowan.meow.bean.Member;
import com.duowan.meow.net.request.MemberLoginRequest;
import com.duowan.meow.user.UserManager;
import com.duowan.meow.utils.Constancts;
import com.duowan.meow.utils.Logger;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.RequestQueue;
import com.duowan.mobile.netroid.cache.BitmapImageCache;
import com.duowan.mobile.netroid.cache.DiskCache;
import com.duowan.mobile.netroid.image.NetworkImageView;
import com.duowan.mobile.netroid.stack.HurlStack;
import com.duowan.mobile.netroid.toolbox.BasicNetwork;
import com.duowan.mobile.netroid.toolbox.FileDownloader;
import com.duowan.mobile.netroid.toolbox.ImageLoader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Netroid {
    private Netroid() {
    }

    public final static String PREFIX = "http://app.host.example";
    private static boolean HAS_INIT = false;
    private static RequestQueue mRequestQueue;
    private static ImageLoader mImageLoader;
    public static BitmapImageCache bitmapCache;
    private static FileDownloader mFileDownloader;
    private static int widthPixels;

    /**
     * HAS_INIT turns a repeated call into a no-op.
     */
    public static void init(Context context) {
        if (HAS_INIT)
            return;
        if (mRequestQueue != null) {
            throw new IllegalStateException("initialized");
        }
        mRequestQueue = new RequestQueue(new BasicNetwork(new HurlStack(getAgentInfo(context), null), "UTF-8"), 4, new DiskCache(new File(context.getCacheDir(), Constancts.HTTP_DISK_CACHE_DIR_NAME), Constancts.HTTP_DISK_CACHE_SIZE));
        bitmapCache = new BitmapImageCache(Constancts.IMAGE_MEMORY_CACHE_SIZE);
        mImageLoader = new SelfImageLoader(mRequestQueue, bitmapCache, context);
        mFileDownloader = new FileDownloader(mRequestQueue, 2);
        mRequestQueue.start();
        HAS_INIT = true;
        // Once widthPixels is non-zero, getSuitableValue ignores view widths and sizes every image
        // from the screen.
        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
        widthPixels = dm.widthPixels;
        Logger.d("Phone pixels : " + dm.widthPixels + "*" + dm.heightPixels);
    }

    public static RequestQueue get() {
        if (mRequestQueue == null) {
            throw new IllegalStateException("RequestQueue not initialized");
        } else {
            return mRequestQueue;
        }
    }

    private static ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            throw new IllegalStateException("ImageLoader not initialized");
        } else {
            return mImageLoader;
        }
    }

    private static FileDownloader getFileDownloader() {
        if (mFileDownloader == null) {
            throw new IllegalStateException("FileDownloader not initialized");
        } else {
            return mFileDownloader;
        }
    }

    /**
     * A leading '&' on param is dropped so the query starts cleanly after '?'. Example:
     * makeUrl("/a.do", "&x=1") gives PREFIX + "/a.do?x=1"; a null or empty param adds nothing.
     */
    public static String makeUrl(String pagename, String param) {
        StringBuilder sbs = new StringBuilder();
        sbs.append(PREFIX);
        sbs.append(pagename);
        if (!TextUtils.isEmpty(param)) {
            if (param.charAt(0) == '&') {
                sbs.append("?" + param.substring(1, param.length()));
            } else {
                sbs.append("?" + param);
            }
        }
        return sbs.toString();
    }

    public static String makeUrl(String pagename) {
        return makeUrl(pagename, null);
    }

    public static void displayImage(String url, NetworkImageView imageView) {
        displayImage(url, imageView, 0, 0);
    }

    /**
     * The placeholder ids are set even when url is empty, which skips only the request. Width 0 is
     * passed, so sizing comes from the screen width or the smallest tier.
     */
    public static void displayImage(String url, NetworkImageView imageView, int defaultImageResId, int errorImageResId) {
        imageView.setDefaultImageResId(defaultImageResId);
        imageView.setErrorImageResId(errorImageResId);
        if (!TextUtils.isEmpty(url)) {
            String finalUrl = getMatchUrlByWidth(url, 0);
            imageView.setImageUrl(finalUrl, getImageLoader());
        }
    }

    public static void displayImage100(String urls, NetworkImageView imageView, int defaultImageResId, int errorImageResId) {
        imageView.setDefaultImageResId(defaultImageResId);
        imageView.setErrorImageResId(errorImageResId);
        if (!TextUtils.isEmpty(urls)) {
            // Unlike getMatchUrlByWidth, this treats urls as a path under PREFIX and always asks
            // for width 100, with no host check.
            String finalUrl = PREFIX + urls + "?imageview/1/w/100";
            imageView.setImageUrl(finalUrl, getImageLoader());
        }
    }

    public static void displayImage(String url, ImageView imageView) {
        displayImage(url, imageView, 0, 0);
    }

    public static void displayImage(String url, ImageView imageView,
                                    int defaultImageResId, int errorImageResId) {
        if (TextUtils.isEmpty(url)) {
            return;
        }


        ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView,
                defaultImageResId, errorImageResId);
        // getWidth is 0 before layout, leaving the screen width or the smallest tier to pick the
        // size.
        String finalUrl = getMatchUrlByWidth(url, imageView.getWidth());
        getImageLoader().get(finalUrl, listener, 0, 0);

    }

    /**
     * 登陆
     *
     * @param uname    用户名
     * @param yyuid    yy在线号
     * @param udbuid   udb用户id
     * @param token    凭证号
     * @param location 位置信息 最好格式化
     */
    public static void loginByYY(String uname, String yyuid, String udbuid, String token, String location, Listener<Member> listener) {
        // The query already sits in the page path, so the push token is joined to it with '&'.
        String url = Netroid.makeUrl(
                String.format("/login/loginByYY.do?uname=%s&yyuid=%s&udbuid=%s&token=%s&location=%s", uname, yyuid, udbuid, token, location)) + getYYPushToken();
        get().add(new MemberLoginRequest(url, listener));
    }

    /**
     * Uses mFileDownloader directly, so init must have run first.
     */
    public static FileDownloader.DownloadController addFileDownload(String storeFilePath, String url, Listener<Void> listener) {
        return mFileDownloader.add(storeFilePath, url, listener);
    }

    /**
     * Only image-host URLs without a '?imageview' suffix are rewritten, so an already sized URL
     * gains no second suffix. Example: with widthPixels 1080 the suffix is "?imageview/1/w/432".
     */
    public static String getMatchUrlByWidth(String url, int wid) {
        if (isSnapHostUrl(url)) {
            int suitableWidth = getSuitableValue(wid);
            url = url + "?imageview/1/w/" + suitableWidth;
        }
        return url;
    }

    /**
     * Size limits precede the URL, so one image at different limits gets distinct keys:
     * getCacheKey("u", 100, 50) is "#W100#H50u".
     */
    public static String getCacheKey(String url, int maxWidth, int maxHeight) {
        return ("#W" + maxWidth + "#H" + maxHeight + url);
    }

    private static boolean isSnapHostUrl(String url) {
        if (url.contains("host.example") && (!url.contains("?imageview"))) {
            return true;
        }
        return false;
    }

    /**
     * A known screen width wins: width * 10 / 25 is 40% in integer math, e.g. 1080 gives 432.
     * Otherwise above 1200 gives 1200, 801–1200 gives 800, 601–800 gives 600, 401–600 gives 400,
     * and 400 or less, including 0, gives 200.
     */
    private static int getSuitableValue(int originalValue) {
        int suitableValue = 1200;
        if (widthPixels != 0) {
            suitableValue = widthPixels * 10 / 25;
        } else if (originalValue > 600) {
            if (originalValue > 1200)
                suitableValue = 1200;
            else if (originalValue > 800)
                suitableValue = 800;
            else
                suitableValue = 600;
        } else {
            if (originalValue > 400)
                suitableValue = 400;
            else
                suitableValue = 200;
        }
        return suitableValue;
    }

    /**
     * Semicolon-separated pairs: app version, model, OS release, client type, channel and hashed
     * device id, the last without a trailing semicolon.
     */
    public static String getAgentInfo(Context context) {
        String module = android.os.Build.MODEL;
        String systemVer = android.os.Build.VERSION.RELEASE;
        StringBuilder sb_info = new StringBuilder();

        sb_info.append("version/" + getAppVersionName(context) + ';');
        sb_info.append("module/" + module + ';');
        sb_info.append("system_version/" + systemVer + ';');
        sb_info.append("client/Android;");
        sb_info.append("chanel/" + context.getString(R.string.channelname) + ';');
        sb_info.append("abc/" + getImei(context));

        return sb_info.toString();
    }

    private static String getImei(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        // Only the MD5 hex of the device id goes out, or an empty string when the platform returns
        // null.
        return imei == null ? "" : stringToMD5(imei);
    }

    /**
     * Each byte is masked to 0–255 and values under 0x10 get a leading zero, so every byte becomes
     * two hex digits and the result has 32; byte 0x0A gives "0a", byte -1 gives "ff". Returns null
     * if MD5 or UTF-8 is unavailable.
     */
    public static String stringToMD5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            if ((b & 0xFF) < 0x10) hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }


    /**
     * A missing or empty version name, or any lookup failure, yields an empty string so the agent
     * string still builds.
     */
    private static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo("com.duowan.meow", 0);
            versionName = pi.versionName;
            if (TextUtils.isEmpty(versionName)) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Clears only the in-memory bitmaps, leaving the HTTP disk cache, then requests a garbage
     * collection.
     */
    public static void cleanCache() {
        if (bitmapCache != null)
            bitmapCache.evictAll();
        System.gc();
    }

    private static String getYYPushToken() {
        return "&pushToken=" + UserManager.get().getYYPushToken();
    }


}
