/*
 * Holds the logged-in user's session. A single shared instance keeps the member record and cookies
 * in a PersistentCookieStore, adds those cookies to outgoing requests and stores cookies parsed
 * from Set-Cookie response headers. Login state depends only on whether the store holds a member.
 * Registered UserStateChangeListener objects are told when a member is set and when a logout
 * request finishes. A few plain values (user type, yyuid, push token) are kept separately in
 * SharedPreferences.
 */
package com.duowan.meow.user;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.duowan.meow.LoginActivity;
import com.duowan.meow.application.AppInitInterface;
import com.duowan.meow.application.MeowApp;
import com.duowan.meow.bean.Member;
import com.duowan.meow.net.request.BasicRequest;
import com.duowan.meow.net.request.SubmitRequest;
import com.duowan.meow.utils.Constancts;
import com.duowan.meow.utils.cookie.PersistentCookieStore;
import com.duowan.mobile.netroid.Listener;
import com.yy.android.udbopensdk.OpenUdbSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie2;

/**
 * 保存用户信息，与后台交互
 */
public class UserManager implements AppInitInterface {

    /**
     * User type codes in the same int space as the stored user type; getUserType returns 0, none
     * of these, when nothing was stored.
     */
    public static final int USER_TYPE_SINA = 100001;
    public static final int USER_TYPE_YY = 100002 ,USER_TYPE_PHONE = 100003;

    /**
     * Cookie attribute names are matched case-insensitively when parsing Set-Cookie values, and
     * domain and path are also written back into each outgoing Cookie header.
     */
    private static final String DomainName = "domain";
    private static final String PathName = "path";
    private static final String ExpiresName = "expires";
    private static final String MaxageName = "max-age";
    private static final String SecureName = "secure";
    /**
     * Header names read from responses and written to requests.
     */
    private static final String SetCookieName = "Set-Cookie";
    private static final String CookieName = "Cookie";


    /**
     * Persistent holder of both the cookie list and the current Member; isLogin reads its state
     * from here.
     */
    private PersistentCookieStore cookieStore;

    /**
     * Application context, kept in place of the caller's context so the long-lived singleton does
     * not hold on to an Activity.
     */
    private Context mContext;
    /**
     * Lazily created singleton; volatile so the double-checked creation in getInstance publishes a
     * fully built instance to other threads.
     */
    private static volatile  UserManager _stance;

    /**
     * Created on first registration and null until then, which the notify and remove methods check
     * for.
     */
    private List<UserStateChangeListener> mUserStateChangeListeners;


    private UserManager(Context ctx) {
        mContext = ctx.getApplicationContext();
        cookieStore = new PersistentCookieStore(mContext);
    }



    /**
     * Creates the instance on first call using double-checked locking; later calls ignore ctx and
     * return the same object.
     */
    public static UserManager getInstance(Context ctx){
        if (_stance == null) {
            synchronized (UserManager.class){
                if(_stance == null){
                    _stance = new UserManager(ctx);
                }
            }

        }

        return  _stance;
    }

    /**
     * Returns null if getInstance has never been called, so it can only be used after the instance
     * has been created.
     */
    public static UserManager get(){
        return _stance;
    }


    /**
     * Sends the logout request, then at once stops mMobileSdk, clears the stored account and opens
     * LoginActivity, without waiting for the server reply. The cookie store is cleared and
     * listeners are notified only later, in onFinish, so isLogin can still be true right after
     * this method returns.
     */
    public void logout(){
        new SubmitRequest(Constancts.HOST_NAME + "/user/logout.do",new Listener<Boolean>(){

            @Override
            public void onSuccess(Boolean arg0) {
            }

            @Override
            public void onFinish() {
                super.onFinish();
                cookieStore.clear();
                notifyLogout();
            }

        }).execute();

        MeowApp.getInstance().mMobileSdk.stop();
        OpenUdbSdk.INSTANCE.clearDbAccount();

        Intent it = new Intent(mContext,LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK drops the existing activity stack so Back cannot
        // return to logged-in screens; NEW_TASK is also required to start an activity from an
        // application context.
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(it);
    }

    /**
     * Same logout request, SDK stop and account clearing as logout, but starts no activity.
     */
    public void logoutAndExit(){
        new SubmitRequest(Constancts.HOST_NAME + "/user/logout.do",new Listener<Boolean>(){

            @Override
            public void onSuccess(Boolean arg0) {
            }

            @Override
            public void onFinish() {
                super.onFinish();
                cookieStore.clear();
                notifyLogout();
            }

        }).execute();

        MeowApp.getInstance().mMobileSdk.stop();
        OpenUdbSdk.INSTANCE.clearDbAccount();
    }

    /**
     * True when the cookie store holds a Member; no token or server check is made.
     */
    public boolean isLogin() {
        return getMember() != null;
    }

    public Member getMember(){
       return cookieStore.getMember();
    }

    /**
     * Returns the member id as text, or an empty string when no member is stored; for example,
     * member id 42 gives "42".
     */
    public String getId(){
       return  getMember() != null ? "" + getMember().getMemberId() :"";
    }

    /**
     * Stores the member before notifying, so listeners are called after the store was updated.
     */
    public void setMember(Member member){
        cookieStore.setMember(member);
        notifyUserChanged(member);
    }


    /**
     * Adds one Cookie header per stored cookie in the form name=value; domain=...; path=...,
     * leaving out domain or path when null. For a cookie sid=abc with domain d and path / the
     * header value is "sid=abc; domain=d; path=/".
     */
    public void updateReqest(BasicRequest request) {
        List<Cookie> cookies = cookieStore.getCookies();

        for(Cookie cookie : cookies) {

            StringBuilder sb = new StringBuilder();
            sb.append(cookie.getName());
            sb.append("=");
            sb.append(cookie.getValue());

            String domain = cookie.getDomain();

            if(domain != null) {
                sb.append("; ");
                sb.append(DomainName);
                sb.append("=");
                sb.append(domain);
            }


            String path = cookie.getPath();

            if(path != null) {
                sb.append("; ");
                sb.append(PathName);
                sb.append("=");
                sb.append(path);
            }


            request.addHeader(CookieName, sb.toString());
        }
    }


    /**
     * Turns each Set-Cookie header into a BasicClientCookie2 and adds it to the persistent store.
     * The first pair in a header that is not a known attribute becomes the cookie's name and
     * value, and every later pair goes into a map. From that map, domain and path are applied,
     * expires, max-age and secure are skipped, and any other key is set as a plain attribute.
     */
    public void parseResponse(HttpResponse response) {
        // containsHeader is only a quick check; the loop below still scans every header because
        // one response can carry several Set-Cookie headers.
        if(response.containsHeader(SetCookieName)) {

            Header[] headers = response.getAllHeaders();

            for(Header header : headers) {

                if(header.getName().equalsIgnoreCase(SetCookieName)) {
                    // Example: "sid=abc; path=/; HttpOnly" splits into sid=abc, path=/ and
                    // HttpOnly, which gets an empty value.
                    String[] cookievalues = header.getValue().split(";");
                    HashMap<String,String> mmap = new HashMap<String, String>();
                    BasicClientCookie2 cook = null;

                    for(int j=0;j<cookievalues.length;j++){

                        // split only at the first '=' so values containing '=' stay whole
                        String[] keyPair = cookievalues[j].split("=", 2);

                        String key = keyPair[0].trim();
                        String value = "";

                        if(keyPair.length > 1){
                            value = keyPair[1].trim();
                        }

                        // Known attribute names are never taken as the cookie name even when they
                        // come first; once the cookie exists, every later pair goes to the map.
                        if(cook != null || key.equalsIgnoreCase(DomainName) ||
                                key.equalsIgnoreCase(PathName) || key.equalsIgnoreCase(ExpiresName)
                                || key.equalsIgnoreCase(MaxageName) || key.equalsIgnoreCase(SecureName)){
                            mmap.put(key, value);

                        }else{
                            cook = new BasicClientCookie2(key, value);
                        }
                    }

                    // A header made only of attribute pairs creates no cookie and is dropped.
                    if(cook != null){
                        // HashMap order is unspecified, but each key is handled on its own; a
                        // repeated key keeps only its last value.
                        for(String key : mmap.keySet()){
                            String value = mmap.get(key);
                            if(key.equalsIgnoreCase(DomainName)){
                                cook.setDomain(value);
                            }else if (key.equalsIgnoreCase(PathName)) {
                                cook.setPath(value);
                            }else if (key.equalsIgnoreCase(ExpiresName)) {
                                continue;
                            }else if (key.equalsIgnoreCase(MaxageName)) {
                                continue;
                            }else if (key.equalsIgnoreCase(SecureName)) {
                                continue;
                            }else{
                                cook.setAttribute(key, value);
                            }
                        }
                        cookieStore.addCookie(cook);
                    }
                }
            }
        }

    }

    /**
     * Nothing is done on app start or stop; the instance is set up through getInstance.
     */
    @Override
    public void onAppStarted(Application app) {

    }

    @Override
    public void onAppStop() {

    }

    /**
     * Adds the listener once; registering the same object again has no effect because of the
     * contains check.
     */
    public void setOnUserStateChangeListener(UserStateChangeListener listener){
        if(mUserStateChangeListeners == null){
            mUserStateChangeListeners = new ArrayList<UserStateChangeListener>();
        }

        if(!mUserStateChangeListeners.contains(listener)){
            mUserStateChangeListeners.add(listener);
        }
    }


    /**
     * Calls listeners synchronously in registration order on the caller's thread.
     */
    private void notifyUserChanged(Member member){
        if(mUserStateChangeListeners != null && mUserStateChangeListeners.size() != 0){
            for(UserStateChangeListener listener: mUserStateChangeListeners){
                listener.onUserStateChange(member);
            }
        }
    }

    /**
     * Called from the logout request's onFinish, so listeners run on whatever thread that callback
     * uses.
     */
    private void notifyLogout(){
        if(mUserStateChangeListeners != null && mUserStateChangeListeners.size() != 0){
            for(UserStateChangeListener listener: mUserStateChangeListeners){
                listener.onUserLogout();
            }
        }
    }

    /**
     * Removing a listener that was never added, or before any was added, does nothing.
     */
    public void removeUserChangerListener(UserStateChangeListener listener){
        if(mUserStateChangeListeners!=null && mUserStateChangeListeners.size()!=0 ){
            if(mUserStateChangeListeners.contains(listener))
                mUserStateChangeListeners.remove(listener);
        }
    }


    /**
     * User type and yyuid live in the USER_INFO preferences file, apart from the cookie store; 0
     * is returned when nothing was stored.
     */
    public int getUserType(){
       SharedPreferences tokenPre = mContext.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
        return tokenPre.getInt("User_type", 0);
    }

    public int getYYUid(){
        SharedPreferences tokenPre = mContext.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
        return tokenPre.getInt("yyuid", 0);
    }

    /**
     * commit() writes synchronously and blocks until the value is saved.
     */
    public void setYYuid(int yyuid){
        SharedPreferences tokenPre = mContext.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsWriter = tokenPre.edit();
        prefsWriter.putInt("yyuid",yyuid);
        prefsWriter.commit();
    }

    public void setUserType(int type){
        SharedPreferences tokenPre = mContext.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsWriter=tokenPre.edit();
        prefsWriter.putInt("User_type", type);
        prefsWriter.commit();
    }


    /**
     * Null or empty tokens are ignored, so a token stored earlier is kept.
     */
    public void setYYPushToken(String pushtoken){
        if(pushtoken == null || pushtoken.isEmpty()){
            return;
        }

        SharedPreferences tokenPre = mContext.getSharedPreferences("YYPUSH_TOKEN", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsWriter = tokenPre.edit();
        prefsWriter.putString("ypush_token",pushtoken);
        prefsWriter.commit();
    }

    /**
     * Returns the text "null", not a null reference, when no token was stored, so callers must
     * compare against that string.
     */
    public String getYYPushToken(){
        SharedPreferences tokenPre = mContext.getSharedPreferences("YYPUSH_TOKEN", Context.MODE_PRIVATE);
        return tokenPre.getString("ypush_token","null");
    }


    /**
     * Returns the cookie list's toString text, so the format comes from the list and cookie
     * classes.
     */
    public String getCook(){
        return cookieStore.getCookies().toString();
    }
}
