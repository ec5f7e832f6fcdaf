/*
 * Static helpers for network state, for a per-user blocked flag kept in shared preferences, and
 * for reading a whole stream as text.
 */
package com.duowan.meow.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
    private static final String PREF_EVIL = "evil";

    public static boolean isNetworkOk(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // False when there is no active network as well as when it exists but is not connected.
        return info != null && info.isConnected();
    }

    public static boolean isWifiOk(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // True only for a connected network whose type is Wi-Fi; mobile data gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network, so both checks above return false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * 是否已拉黑该用户
     */
    public static boolean isEvil(Context context, String yyuid) {
        // Reads the flag from the "evil" preferences file, with the user id as the key; unknown
        // ids give false.
        return context.getSharedPreferences(PREF_EVIL, Context.MODE_PRIVATE).getBoolean(yyuid, false);
    }

    /**
     * Writes false as a stored value rather than removing the key; commit saves before returning.
     */
    public static void saveEvil(Context context, String yyuid, boolean evil) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_EVIL, Context.MODE_PRIVATE).edit();
        editor.putBoolean(yyuid, evil);
        editor.commit();
    }

    /**
     * Reads the whole stream as UTF-8 text.
     */
    public static String loadTextFile(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 4096-byte chunks until read returns -1; the stream is not closed here, so the
        // caller still owns it.
        byte[] buf = new byte[4096];
        int len;
        while ((len = is.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        // Decodes only after every byte is read, so a multi-byte character split across two chunks
        // still decodes correctly.
        return out.toString("UTF-8");
    }
}
