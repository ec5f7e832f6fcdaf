/*
 * Tests the app's network and helper code against the local test server. It covers YY login, file
 * download, image display, URL building, caching of three request types, the file logger, string
 * and URL helpers, a multi-image view, guide completion broadcasts and the property tables.
 * Results arrive through listeners, so tests store them in small arrays and poll with waitFor.
 * Network tests take requestCount() first, then compare requestsSince(from) with the exact paths
 * the server should have seen, so extra and missing requests both show.
 */
package com.duowan.meow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.duowan.guide.GuideUtils;
import com.duowan.meow.bean.Member;
import com.duowan.meow.bean.property.Calltip;
import com.duowan.meow.bean.property.CalltipFactory;
import com.duowan.meow.bean.property.FemaleNameFactory;
import com.duowan.meow.bean.property.FemaleNames;
import com.duowan.meow.db.DbManager;
import com.duowan.meow.net.Netroid;
import com.duowan.meow.net.request.MatchResultRequest;
import com.duowan.meow.net.request.PersonalDataRequest;
import com.duowan.meow.net.request.TagRequest;
import com.duowan.meow.utils.Logger;
import com.duowan.meow.utils.StrUtil;
import com.duowan.meow.utils.ViewHelper;
import com.duowan.meow.view.MultiImageView;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.image.NetworkImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.tsz.afinal.FinalDb;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import server.MeowServer;

public class NetAndUtilsTest extends MeowTestBase {

    @Test
    public void loginByYYDeliversMember() throws Exception {
        // A one-element array lets the anonymous listener store the result, since locals captured
        // by inner classes must be effectively final; the same pattern recurs below.
        final Member[] member = new Member[1];
        int from = requestCount();
        Netroid.loginByYY("neko", "61005", "u1", "tok", "Shenzhen", new Listener<Member>() {
            @Override
            public void onSuccess(Member m) {
                member[0] = m;
            }
        });
        waitFor("member", () -> member[0] != null);
        assertEquals(61005, member[0].getMemberId());
        assertEquals("neko", member[0].getNickname());
        // The query must start with uname followed by yyuid, so the order in which loginByYY
        // writes its parameters is part of the check.
        assertTrue(requestsSince(from).get(0).startsWith("/login/loginByYY.do?uname=neko&yyuid=61005"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void downloadWritesFileAndImagesShowFromHttpAndAssets() throws Exception {
        // done[0] is set by onSuccess and done[1] by onFinish; waiting on onFinish and then
        // asserting onSuccess tells a failed download, which would still finish, apart from a good
        // one.
        final boolean[] done = new boolean[2];
        String path = new File(app().getCacheDir(), "dl/tags.txt").getPath();
        Netroid.addFileDownload(path, "http://app.host.example/files/tags.txt", new Listener<Void>() {
            @Override
            public void onSuccess(Void v) {
                done[0] = true;
            }

            @Override
            public void onFinish() {
                done[1] = true;
            }
        });
        waitFor("download", () -> done[1]);
        assertTrue(done[0]);
        // The saved file must match, byte for byte, the tags.txt resource stored beside
        // MeowServer.
        assertArrayEquals(MeowServer.class.getResourceAsStream("tags.txt").readAllBytes(),
                Files.readAllBytes(new File(path).toPath()));

        final NetworkImageView web = new NetworkImageView(app());
        final NetworkImageView asset = new NetworkImageView(app());
        int from = requestCount();
        Netroid.displayImage("http://app.host.example/files/cat.png", web);
        Netroid.displayImage("assets://icons/head1.png", asset);
        waitFor("images", () -> web.getDrawable() != null && asset.getDrawable() != null);
        Bitmap cat = ((BitmapDrawable) web.getDrawable()).getBitmap();
        assertEquals(6, cat.getWidth());
        assertEquals(Color.RED, cat.getPixel(2, 2));
        assertEquals(48, ((BitmapDrawable) asset.getDrawable()).getBitmap().getWidth());
        // displayImage rewrote the http URL with a width suffix of widthPixels * 10 / 25 in
        // integer math; on a 480-pixel-wide screen that is 4800 / 25 = 192.
        assertEquals(Arrays.asList("/files/cat.png?imageview/1/w/" + (app().getResources().getDisplayMetrics().widthPixels * 10 / 25)),
                requestsSince(from));
    }

    @Test
    public void urlHelpers() throws Exception {
        // makeUrl prefixes the app host and joins the query with '?', treating a leading '&' the
        // same as none; with no query it adds no '?'.
        assertEquals("http://app.host.example/a.do?x=1", Netroid.makeUrl("/a.do", "&x=1"));
        assertEquals("http://app.host.example/a.do?x=1", Netroid.makeUrl("/a.do", "x=1"));
        assertEquals("http://app.host.example/a.do", Netroid.makeUrl("/a.do"));
        int w = app().getResources().getDisplayMetrics().widthPixels * 10 / 25;
        // With 50 as the second argument the expected width is the same widthPixels * 10 / 25
        // value; a URL that already has an imageview suffix, and a URL on another host, come back
        // unchanged.
        assertEquals("http://app.host.example/p.png?imageview/1/w/" + w, Netroid.getMatchUrlByWidth("http://app.host.example/p.png", 50));
        assertEquals("http://app.host.example/p.png?imageview/1/w/9", Netroid.getMatchUrlByWidth("http://app.host.example/p.png?imageview/1/w/9", 50));
        assertEquals("http://other.org/p.png", Netroid.getMatchUrlByWidth("http://other.org/p.png", 50));
        // With the static widthPixels forced to 0, getMatchUrlByWidth picks from a fixed list
        // instead: 1300 gives 1200, 1000 gives 800, 700 gives 600, 500 gives 400 and 100 gives
        // 200.
        setStatic(Netroid.class, "widthPixels", 0);
        String[] expect = {"1200", "800", "600", "400", "200"};
        int[] widths = {1300, 1000, 700, 500, 100};
        for (int i = 0; i < widths.length; i++) {
            assertTrue(Netroid.getMatchUrlByWidth("http://api.host.example/p", widths[i]).endsWith("/w/" + expect[i]));
        }
        // Both helpers hash the same input; Netroid returns lowercase hex and StrUtil the
        // uppercase form of the same digest.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Netroid.stringToMD5("abc"));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", StrUtil.toMD5("abc"));
    }

    @Test
    public void cachedRequestsAnswerFromCacheMatchesAlwaysAsk() throws Exception {
        signIn("61006", 1);
        server.addUser("61007", 2, true);
        final int[] answers = new int[1];
        Listener listener = new Listener<Object>() {
            @Override
            public void onSuccess(Object o) {
                answers[0]++;
            }
        };
        String[] urls = {"http://api.example/user/get.do?userId=61007", "http://api.meow.example/tag/list.do",
                "http://api.example/call/callByP2P.do?peerUserId=61007"};
        int from = requestCount();
        // answers counts every listener call, so it must reach 3 after the first round and 6 after
        // the second; expected is copied into a final local for the lambda.
        for (int round = 1; round <= 2; round++) {
            new PersonalDataRequest(urls[0], listener).execute();
            new TagRequest(urls[1], listener).execute();
            new MatchResultRequest(urls[2], listener).execute();
            final int expected = 3 * round;
            waitFor("answers", () -> answers[0] == expected);
        }
        List<String> sent = requestsSince(from);
        // Across both rounds the personal data and tag requests reached the server once, so their
        // second answers came from the cache, while the match request was sent both times.
        assertEquals(1, Collections.frequency(sent, "/user/get.do?userId=61007"));
        assertEquals(1, Collections.frequency(sent, "/tag/list.do"));
        assertEquals(2, Collections.frequency(sent, "/call/callByP2P.do?peerUserId=61007"));
    }

    @Test
    public void loggerWritesFileOnceFileLevelAllows() throws Exception {
        // Logger settings are static, so the current folder is saved and put back in finally to
        // keep other tests unaffected.
        String folder = Logger.getFolder();
        File dir = new File(app().getFilesDir(), "logs");
        try {
            Logger.setFileStore(dir.getPath(), "meow");
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Logged while the file level still has its starting value; the later check that
            // "before" is absent shows this level kept it out of the file.
            Logger.e("before");
            // Lowering the file level to DEBUG lets both the d and e calls below reach the file.
            setStatic(Logger.class, "intFileLevel", Log.DEBUG);
            Logger.d("line one");
            Logger.e("line two");
            final File file = new File(Logger.getLogFile());
            waitFor("log file", () -> file.exists() && new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("line two"));
            String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            assertTrue(text.contains("line one"));
            assertFalse(text.contains("before"));
        } finally {
            // Puts the file level back to ASSERT, stops the logger and points it at the saved
            // folder again.
            setStatic(Logger.class, "intFileLevel", Log.ASSERT);
            Logger.stop();
            Logger.setFileStore(folder, app().getPackageName());
        }
    }

    @Test
    public void strUtilUrlAndTextRules() {
        // setUrlParam drops an existing parameter of the same name and appends the new value at
        // the end, so a=1&b=2 becomes b=2&a=3; ba stays because only the whole name matches.
        assertEquals("http://h/p?b=2&a=3", StrUtil.setUrlParam("http://h/p?a=1&b=2", "a", "3"));
        assertEquals("http://h/p?b=2&a=3", StrUtil.setUrlParam("http://h/p?b=2&a=1", "a", "3"));
        assertEquals("http://h/p?ba=9&a=3", StrUtil.setUrlParam("http://h/p?ba=9&a=2", "a", "3"));
        // The value is form-encoded, with space as '+'; a URL without a query gains '?', and a
        // null value leaves the URL as it was.
        assertEquals("http://h/p?a=1&c=x+y", StrUtil.setUrlParam("http://h/p?a=1", "c", "x y"));
        assertEquals("http://h/p?c=1", StrUtil.setUrlParam("http://h/p", "c", "1"));
        assertEquals("http://h/p", StrUtil.setUrlParam("http://h/p", "c", null));
        assertEquals("http://www.example.com/abc", StrUtil.fixUrlHost("/abc", "www.example.com"));
        assertEquals("http://x/abc", StrUtil.fixUrlHost("http://x/abc", "h"));
        assertEquals("/abc", StrUtil.fixUrlHost("/abc", ""));
        assertEquals("h.example:80", StrUtil.getUrlHost("http://h.example:80/a/b"));
        assertEquals("h.example", StrUtil.getUrlHost("http://h.example"));
        assertNull(StrUtil.getUrlHost("/a"));
        assertEquals("http://new:81/a?b=1", StrUtil.replaceUrlHost("http://old/a?b=1", "new:81"));
        assertEquals("https://n", StrUtil.replaceUrlHost("https://old", "n"));
        assertEquals("http://n/a", StrUtil.replaceUrlHost("/a", "n"));
        assertEquals("abc", StrUtil.replaceUrlHost("abc", "n"));
        // removeHost strips scheme and host when the host matches, leaving the path or an empty
        // string; with a null host any host is stripped, but only when a path follows it.
        assertEquals("/abc", StrUtil.removeHost("http://h/abc", "h"));
        assertEquals("", StrUtil.removeHost("http://h", "h"));
        assertEquals("http://x/abc", StrUtil.removeHost("http://x/abc", "h"));
        assertEquals("/123", StrUtil.removeHost("http://h/123", null));
        assertEquals("http://h", StrUtil.removeHost("http://h", null));
        // UTF-8 form encoding escapes '&' and '=' and turns the last character into three
        // percent-escaped bytes; urlDecode reverses it.
        assertEquals("a+b%26c%3D%E7%8C%AB", StrUtil.urlEncode("a b&c=猫"));
        assertEquals("a b&c=猫", StrUtil.urlDecode("a+b%26c%3D%E7%8C%AB"));
        assertEquals("", StrUtil.urlEncode(""));
        assertEquals("09:05", StrUtil.formatTimeStr(9, 5));
        assertEquals("12:30", StrUtil.formatTimeStr(12, 30));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void multiImageViewDrawsBitmapsSideBySide() {
        // w is 20 dp in pixels; draw sizes the view 3w wide and w tall.
        int w = (int) ViewHelper.dipToPixels(app(), 20);
        MultiImageView view = new MultiImageView(app(), null);
        view.append(new BitmapDrawable(app().getResources(), solid(Color.RED)));
        view.append(new BitmapDrawable(app().getResources(), solid(Color.BLUE)));
        view.append(null);
        Bitmap shot = draw(view, w);
        // Samples at 0.5w, 1.2w and 1.9w along the middle row: red inside the first image, a
        // transparent gap, then blue inside the second.
        assertEquals(Color.RED, shot.getPixel(w / 2, w / 2));
        assertEquals(Color.TRANSPARENT, shot.getPixel(w * 6 / 5, w / 2));
        assertEquals(Color.BLUE, shot.getPixel(w * 19 / 10, w / 2));
        view.clear();
        assertFalse(view.hasContent());
        assertEquals(Color.TRANSPARENT, draw(view, w).getPixel(w / 2, w / 2));
    }

    /**
     * A 4 by 4 ARGB_8888 bitmap filled with a single color, used as image content.
     */
    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Measures with EXACTLY specs and lays out before drawing, so the view has the 3w by w size
     * that the pixel checks assume.
     */
    private static Bitmap draw(View view, int w) {
        view.measure(View.MeasureSpec.makeMeasureSpec(3 * w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 3 * w, w);
        Bitmap bitmap = Bitmap.createBitmap(3 * w, w, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void guideWithoutPicturesCompletesAtOnce() {
        final int[] completes = new int[1];
        // LocalBroadcastManager delivers through the main looper, hence the idle() before each
        // count check.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completes[0]++;
            }
        }, new IntentFilter(GuideUtils.GUIDE_COMPLETE_ACTION));
        GuideUtils guide = new GuideUtils();
        // verify with a non-empty key returns true and sends no completion; with an empty key it
        // returns false and sends exactly one.
        assertTrue(guide.verify(app(), "guide"));
        idle();
        assertEquals(0, completes[0]);
        assertFalse(guide.verify(app(), ""));
        idle();
        assertEquals(1, completes[0]);
        // forceGuide with the key "nothing" sends at least one more completion and starts no
        // activity.
        guide.forceGuide(app(), "nothing");
        idle();
        assertTrue(completes[0] > 1);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void propertyTablesImportOnceAndHandOutUnusedNamesFirst() throws Exception {
        FinalDb db = DbManager.getInStance().getDb();
        assertEquals(4, db.findAll(Calltip.class).size());
        // After the table is emptied, initDB imports nothing while the "property" preferences are
        // intact; once they are cleared, it restores all 4 rows.
        db.deleteAll(Calltip.class);
        new CalltipFactory().initDB(app());
        assertEquals(0, db.findAll(Calltip.class).size());
        app().getSharedPreferences("property", Context.MODE_PRIVATE).edit().clear().commit();
        new CalltipFactory().initDB(app());
        assertEquals(4, db.findAll(Calltip.class).size());

        List<FemaleNames> all = db.findAll(FemaleNames.class);
        Set<String> names = new HashSet<String>();
        // One name is requested per row, for user ids 62001, 62002 and so on; all names being
        // distinct means each row was handed out once before any repeat.
        for (int uid = 1; uid <= all.size(); uid++) {
            names.add(new FemaleNameFactory().getProperty("6200" + uid));
        }
        assertEquals(all.size(), names.size());
        for (FemaleNames name : db.findAll(FemaleNames.class)) {
            assertEquals(999, name.getUse());
        }
        // A further user id still gets one of the names already handed out.
        assertTrue(names.contains(new FemaleNameFactory().getProperty("62099")));
    }
}
