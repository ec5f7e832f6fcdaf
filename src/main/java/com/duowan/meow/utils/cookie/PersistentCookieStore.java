/*
 * Keeps HTTP cookies in a ConcurrentHashMap and mirrors them into shared preferences. The "names"
 * entry holds the map keys joined by commas, and each cookie sits under "cookie_" plus its key as
 * Base64 text of its Java serialization. The constructor rebuilds the map from these entries, so
 * cookies last across restarts. The signed-in Member is stored in the same file under "member",
 * which is why clear also removes it.
 */
package com.duowan.meow.utils.cookie;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.duowan.meow.bean.Member;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * Cookies and the signed-in member, kept in SharedPreferences so they survive a restart.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String COOKIE_PREFS = "CookiePrefsFile";
    private static final String COOKIE_NAME_STORE = "names";
    private static final String COOKIE_NAME_PREFIX = "cookie_";
    private static final String MEMBER = "member";

    /**
     * Keyed by cookie name followed by domain, with no separator; a cookie "sid" on domain "d" has
     * the key "sidd".
     */
    private final ConcurrentHashMap<String, Cookie> cookies = new ConcurrentHashMap<String, Cookie>();
    private final SharedPreferences cookiePrefs;

    public PersistentCookieStore(Context context) {
        cookiePrefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
        // On a first run there is no name list, and the store starts empty.
        String names = cookiePrefs.getString(COOKIE_NAME_STORE, null);
        if (names != null) {
            for (String name : TextUtils.split(names, ",")) {
                // An entry that fails to decode gives null and is skipped, so it is left out of
                // the map.
                Cookie cookie = (Cookie) decode(cookiePrefs.getString(COOKIE_NAME_PREFIX + name, null));
                if (cookie != null) {
                    cookies.put(name, cookie);
                }
            }
        }
    }

    /**
     * synchronized keeps the map change and the rewrite of the name list together when several
     * threads add cookies.
     */
    @Override
    public synchronized void addCookie(Cookie cookie) {
        String name = cookie.getName() + cookie.getDomain();
        // An expired cookie takes its key out of the map, so the name list written below no longer
        // lists it.
        if (cookie.isExpired(new Date())) {
            cookies.remove(name);
        } else {
            cookies.put(name, cookie);
        }
        SharedPreferences.Editor editor = cookiePrefs.edit();
        editor.putString(COOKIE_NAME_STORE, TextUtils.join(",", cookies.keySet()));
        editor.putString(COOKIE_NAME_PREFIX + name, encode(cookie));
        // commit writes before returning, so the cookie is on disk when addCookie ends.
        editor.commit();
    }

    @Override
    public List<Cookie> getCookies() {
        // Returns a copy, so a caller changing the list does not change the store.
        return new ArrayList<Cookie>(cookies.values());
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        boolean cleared = false;
        // ConcurrentHashMap's key view allows removal during the loop without a
        // ConcurrentModificationException.
        for (String name : cookies.keySet()) {
            if (cookies.get(name).isExpired(date)) {
                cookies.remove(name);
                cleared = true;
            }
        }
        // The name list is rewritten only when something was removed; the return value tells
        // whether anything was.
        if (cleared) {
            cookiePrefs.edit().putString(COOKIE_NAME_STORE, TextUtils.join(",", cookies.keySet())).commit();
        }
        return cleared;
    }

    /**
     * Forgets every cookie and the member.
     */
    @Override
    public synchronized void clear() {
        cookies.clear();
        cookiePrefs.edit().clear().commit();
    }

    public Member getMember() {
        // Returns null when no member was ever stored or when the stored text cannot be decoded.
        return (Member) decode(cookiePrefs.getString(MEMBER, null));
    }

    public void setMember(Member member) {
        cookiePrefs.edit().putString(MEMBER, encode(member)).commit();
    }

    /**
     * Java serialization followed by Base64 with NO_WRAP, so the text has no line breaks; any
     * failure gives null.
     */
    private static String encode(Object object) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(os);
            out.writeObject(object);
            out.close();
            return Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null input gives null, and so does any error while decoding or reading the object.
     */
    private static Object decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}
