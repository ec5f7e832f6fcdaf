/*
 * Drives the sign-in screens with Robolectric against the test server. It covers the first-run
 * guide, routing from the account screen, login with a one-time gender choice, rejected logins,
 * the lost password page, logout, an expired session, Set-Cookie parsing and reloading the stored
 * member. Checks read started intents, dialogs, toasts, UserManager state and the request paths
 * the server received.
 */
package com.duowan.meow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.guide.Guide;
import com.duowan.meow.bean.AccountInfo;
import com.duowan.meow.bean.Member;
import com.duowan.meow.bean.Value;
import com.duowan.meow.db.DbManager;
import com.duowan.meow.net.request.ValueRequest;
import com.duowan.meow.user.UserManager;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;

import java.util.Collections;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie2;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SignInTest extends MeowTestBase {

    /**
     * Takes the next activity started through the application rather than through a given
     * activity.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void guideShowsOnFirstStartOnly() {
        // The first AccountActivity start opens Guide.
        Robolectric.buildActivity(AccountActivity.class).setup();
        Intent guide = nextStarted();
        assertEquals(Guide.class.getName(), guide.getComponent().getClassName());
        Guide activity = Robolectric.buildActivity(Guide.class, guide).setup().get();
        // The pager is the first child of the guide's content view; its first page must show a
        // decoded bitmap.
        ViewPager pager = (ViewPager) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap());
        // On the last page, a swipe from x 300 to 100 finishes the guide.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
        assertTrue(activity.isFinishing());

        // A second start opens no guide.
        Robolectric.buildActivity(AccountActivity.class).setup();
        assertNull(nextStarted());
    }

    @Test
    public void accountScreenOpensRegisterLoginOrMain() throws Exception {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // Register opens WebActivity with a title and a URL containing reg; login opens
        // LoginActivity.
        account.registerClk(null);
        Intent web = next(account);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("注册", web.getStringExtra("title"));
        assertTrue(web.getStringExtra("url").contains("reg"));
        account.loginClk(null);
        assertEquals(LoginActivity.class.getName(), next(account).getComponent().getClassName());

        // Once signed in, the account screen goes straight to MainActivity and finishes itself.
        signIn("31001", 1);
        account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), next(account).getComponent().getClassName());
        assertTrue(account.isFinishing());
    }

    /**
     * Fills both fields and taps login, returning at once without waiting for the answer.
     */
    private LoginActivity login(String name, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.EdtAccount)).setText(name);
        ((EditText) activity.findViewById(R.id.EdtPassword)).setText(password);
        activity.loginClk(null);
        return activity;
    }

    private static boolean genderMenuShown(LoginActivity activity) throws Exception {
        Dialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // The progress dialog is an alert dialog as well, so the latest alert counts as the gender
        // menu only when it is not mProgressDlg.
        return latest != null && latest != getField(activity, "mProgressDlg");
    }

    @Test
    public void firstLoginAsksGenderThenLaterLoginsGoStraightIn() throws Exception {
        int from = requestCount();
        final LoginActivity activity = login("alice31", "pw1");
        waitFor("gender menu", () -> genderMenuShown(activity));
        // The first request sent is the auth call with a token.
        assertTrue(requestsSince(from).get(0).startsWith("/udb/auth.do?token="));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 女
        waitFor("main screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());
        // Choosing the first item sends sex=1, which the server stores for this user, and the
        // mobile SDK is started.
        assertTrue(requestsSince(from).contains("/user/reset.do?sex=1"));
        String uid = UserManager.get().getId();
        assertEquals(1, server.user(uid).sex);
        assertTrue(app().mMobileSdk.isStarted());

        // A new login screen shows the saved account name but not the password, and the stored
        // AccountInfo holds no password.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("alice31", ((EditText) again.findViewById(R.id.EdtAccount)).getText().toString());
        assertEquals("", ((EditText) again.findViewById(R.id.EdtPassword)).getText().toString());
        assertNull(DbManager.getInStance().getDb().findAll(AccountInfo.class).get(0).getPassword());
        ((EditText) again.findViewById(R.id.EdtPassword)).setText("pw1");
        // The second login reaches the main screen without the gender menu.
        again.loginClk(null);
        waitFor("main screen", () -> shadowOf(again).peekNextStartedActivity() != null);
        assertFalse(genderMenuShown(again));
    }

    @Test
    public void wrongEmptyOrOfflineLoginSendsNoSession() throws Exception {
        // Logs in once so bob31 exists; the wrong password then shows the error toast and closes
        // the progress dialog.
        final LoginActivity first = login("bob31", "right");
        waitFor("first login", () -> genderMenuShown(first));
        int from = requestCount();
        login("bob31", "wrong");
        waitFor("error toast", () -> "账号或密码错误".equals(toastText()));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(progress.isShowing());

        // An empty name, an empty password and a missing network all stop before any request: the
        // count is unchanged 200 ms later.
        login("", "x");
        login("carol31", "");
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login("carol31", "pw");
        assertEquals("当前无可用网络", toastText());
        idleFor(200);
        assertEquals(from, requestCount());
    }

    @Test
    public void lostPasswordOpensWebPage() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.lostClk(null);
        Intent web = next(activity);
        assertEquals("忘记密码", web.getStringExtra("title"));
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        assertEquals("忘记密码", ((TextView) page.findViewById(R.id.title_text)).getText().toString());
        // The web page shows the title from the intent and loads its URL.
        assertEquals(web.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void logoutFromMenuClearsSessionAndShowsLogin() throws Exception {
        signIn("31002", 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int from = requestCount();
        // Menu item 4 logs out: the server gets logout.do, the cookie store is emptied, the SDK
        // stops and the login screen opens.
        shadowOf(main).clickMenuItem(4);
        waitFor("logout", () -> !UserManager.get().isLogin());
        assertTrue(requestsSince(from).contains("/user/logout.do"));
        assertTrue(UserManager.get().getCook(), UserManager.get().getCook().equals("[]"));
        assertFalse(app().mMobileSdk.isStarted());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void expiredSessionLogsOut() throws Exception {
        // The member is set only locally with no server session, so the request is answered with
        // the expiry message.
        Member member = new Member();
        member.setMemberId(31003);
        UserManager.get().setMember(member);
        app().loginCall();
        int from = requestCount();
        final NetroidError[] error = new NetroidError[1];
        new ValueRequest("http://api.meow.example/call/shield.do?peerUserId=1", new Listener<Value>() {
            @Override
            public void onSuccess(Value value) {
            }

            @Override
            public void onError(NetroidError e) {
                error[0] = e;
            }
        }).execute();
        // The error logs the user out, stops the SDK and opens the login screen; 1 s later there
        // is still only one logout request and no second login screen.
        waitFor("logout", () -> error[0] != null && !UserManager.get().isLogin());
        assertEquals("未登录或登录信息过期!", error[0].getMessage());
        assertFalse(app().mMobileSdk.isStarted());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        idleFor(1000);
        assertEquals(1, Collections.frequency(requestsSince(from), "/user/logout.do"));
        assertNull(nextStarted());
    }

    @Test
    public void setCookieParsingKeepsValueAndAttributes() throws Exception {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        // The cookie value itself contains '=' signs; the check shows it is kept whole, with
        // domain and path written after it in lowercase.
        response.addHeader("Set-Cookie", "sid=a=b==; Path=/p; Domain=x.example; Max-Age=60; Secure; ver=2");
        response.addHeader("Set-Cookie", "other=1");
        UserManager.get().parseResponse(response);
        ValueRequest request = new ValueRequest("http://api.example/x", null);
        UserManager.get().updateReqest(request);
        String cookies = request.getHeaders().get("Cookie");
        assertTrue(cookies, cookies.contains("sid=a=b==; domain=x.example; path=/p"));
        assertTrue(cookies, cookies.contains("other=1"));
        List<Cookie> stored = ((CookieStore) getField(UserManager.get(), "cookieStore")).getCookies();
        // Stored order is not fixed, so the sid cookie is chosen by name; its unknown attribute
        // ver is kept on the BasicClientCookie2.
        assertEquals("2", ((BasicClientCookie2) stored.get(stored.get(0).getName().equals("sid") ? 0 : 1)).getAttribute("ver"));
    }

    @Test
    public void storedMemberSurvivesNewUserManager() throws Exception {
        Member member = new Member();
        member.setMemberId(31004);
        UserManager.get().setMember(member);
        // Clearing the singleton makes getInstance build a new UserManager that still reports the
        // member id, so setMember persisted it.
        setStatic(UserManager.class, "_stance", null);
        assertEquals("31004", UserManager.getInstance(app()).getId());
    }

    @Test
    public void failedAnswersCarryTheirMessage() throws Exception {
        final String[] messages = new String[3];
        // A missing session, an unknown endpoint and a rejected token each yield their own error
        // message.
        String[] urls = {"http://api.example/user/get.do?userId=1", "http://api.example/nothing.do",
                "http://app-server.example/udb/auth.do?token=bad"};
        for (int i = 0; i < urls.length; i++) {
            final int n = i;
            new ValueRequest(urls[i], new Listener<Value>() {
                @Override
                public void onSuccess(Value value) {
                }

                @Override
                public void onError(NetroidError e) {
                    messages[n] = e.getMessage();
                }
            }).execute();
        }
        waitFor("answers", () -> messages[0] != null && messages[1] != null && messages[2] != null);
        assertEquals("未登录或登录信息过期!", messages[0]);
        assertEquals("数据错误，请稍后再试!", messages[1]);
        assertEquals("登录凭证无效", messages[2]);
        // None of these failures opens the login screen.
        assertNull(nextStarted());
    }
}
