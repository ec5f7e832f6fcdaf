/*
 * Shared base for every Robolectric test: one static server, used as the JVM's HTTP proxy, plus
 * helpers that drive the main looper, read toasts and count server requests. Further helpers sign
 * a user in and start extra MobileSdk instances as other phones. Network replies come on other
 * threads, so waitFor alternates idling the main looper with short sleeps until its condition
 * holds or ten seconds pass. resetApp stops every phone and the app's SDK and nulls static
 * singletons by reflection, so the next test's app builds them anew. getField and setStatic reach
 * private state by name.
 */
package com.duowan.meow;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.meow.application.MeowApp;
import com.duowan.meow.bean.Member;
import com.duowan.meow.bean.Value;
import com.duowan.meow.db.DbManager;
import com.duowan.meow.net.Netroid;
import com.duowan.meow.net.request.ValueRequest;
import com.duowan.meow.service.LocationService;
import com.duowan.meow.user.UserManager;
import com.duowan.meow.utils.Constancts;
import com.duowan.mobile.netroid.Listener;
import com.yy.sdk.outlet.MobileSdk;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.MeowServer;

/**
 * Runs the app under Robolectric against the backend stand-in, and resets the app's static
 * singletons after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MeowTestBase {
    protected static final MeowServer server = MeowServer.start();

    static {
        // The proxy host is fixed to loopback once, while the port is set before each test.
        System.setProperty("http.proxyHost", "127.0.0.1");
    }

    /** Each graphics mode has its own sandbox and server, so every test points the JVM's proxy at its own. */
    @Before
    public void useOwnServer() {
        System.setProperty("http.proxyPort", "" + server.getPort());
    }

    /**
     * Every phone started by otherPhone is kept here, so resetApp can stop it.
     */
    private final List<MobileSdk> phones = new ArrayList<MobileSdk>();

    protected MeowApp app() {
        return MeowApp.getInstance();
    }

    /** The next activity that activity started, or null. */
    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Hands msg to the app as the push service does: the broadcast that PushReceiver takes. */
    protected void push(String msg) {
        app().sendBroadcast(new Intent(Constancts.ACTION_PUSH_MESSAGE).putExtra(Constancts.EXTRA_KEY_PUSH_MSG, msg));
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until cond holds (the network works on other threads). */
    protected static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        // The deadline is 10000 ms of wall-clock time, not of the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (cond.call()) {
                return;
            }
            // The short sleep gives network threads time to deliver before the next idle.
            Thread.sleep(10);
        }
        // fail throws an AssertionError that names the awaited condition.
        fail("timed out waiting for " + what);
    }

    protected static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // null means no toast has been shown yet.
        if (toast == null) {
            return null;
        }
        View view = toast.getView();
        // Expects the latest toast to use a custom view that contains network_prompt_text.
        return ((TextView) view.findViewById(R.id.network_prompt_text)).getText().toString();
    }

    protected int requestCount() {
        return server.requests().size();
    }

    protected List<String> requestsSince(int from) {
        List<String> all = server.requests();
        // The result is a view backed by the server's list, and from must lie between 0 and that
        // list's size.
        return all.subList(from, all.size());
    }

    /** Signs uid in at the backend the way LoginActivity does, then marks it online with a sex. */
    protected void signIn(String uid, int sex) throws Exception {
        final Value[] answer = new Value[1];
        // The token is the user id followed by a fixed suffix; the member is set only after the
        // auth answer arrives.
        new ValueRequest("http://app-server.example/udb/auth.do?token=" + uid + ":t&ver=3", new Listener<Value>() {
            @Override
            public void onSuccess(Value value) {
                answer[0] = value;
            }
        }).execute();
        waitFor("auth", () -> answer[0] != null);
        Member member = new Member();
        // parseInt throws NumberFormatException when uid is not numeric.
        member.setMemberId(Integer.parseInt(uid));
        UserManager.get().setMember(member);
        app().loginCall();
        server.addUser(uid, sex, true);
    }

    /** Another phone in this JVM: its incoming-call broadcasts are kept in the list. */
    protected MobileSdk otherPhone(String uid, int sex, final List<Intent> broadcasts) {
        server.addUser(uid, sex, true);
        // Overriding sendBroadcast keeps this phone's broadcasts out of the app and puts them in
        // the given list.
        MobileSdk sdk = new MobileSdk(new ContextWrapper(app()) {
            @Override
            public void sendBroadcast(Intent intent) {
                broadcasts.add(intent);
            }
        });
        sdk.start(uid);
        phones.add(sdk);
        return sdk;
    }

    @After
    public void resetApp() throws Exception {
        for (MobileSdk sdk : phones) {
            sdk.stop();
        }
        // The app or its SDK may not exist, for example in a test that never signed in.
        if (app() != null && app().mMobileSdk != null) {
            app().mMobileSdk.stop();
        }
        // Nulling these statics makes the next test create fresh singletons instead of reusing
        // this test's state.
        setStatic(DbManager.class, "_stance", null);
        setStatic(DbManager.class, "db", null);
        setStatic(UserManager.class, "_stance", null);
        setStatic(LocationService.class, "sService", null);
        // The request queue is stopped before its static fields are cleared, so it no longer runs
        // once it has been dropped.
        Netroid.get().stop();
        setStatic(Netroid.class, "HAS_INIT", false);
        setStatic(Netroid.class, "mRequestQueue", null);
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object getField(Object target, String name) throws Exception {
        // A Class target reads a static field, so null is passed as the instance below.
        Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
        while (true) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // Searches each superclass in turn, and rethrows the original exception once the
                // chain ends without finding the field.
                cls = cls.getSuperclass();
                if (cls == null) {
                    throw e;
                }
            }
        }
    }
}
