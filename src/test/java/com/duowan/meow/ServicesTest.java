/*
 * Tests the background services under Robolectric. It covers the repeating alarm that starts
 * AutoCheckService, the delayed and retried city report in LocationService, push messages that
 * become local broadcasts or a status report, and the schema upgrade in DbManager. Helpers
 * register local receivers, stage a GPS location with a geocoder answer, and read table columns
 * through the raw SQLiteDatabase behind FinalDb.
 */
package com.duowan.meow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.location.LocationClient;
import com.duowan.meow.db.DbManager;
import com.duowan.meow.service.AutoCheckService;
import com.duowan.meow.service.LocationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

public class ServicesTest extends MeowTestBase {
    /**
     * Table behind CallRecord, as the upgrade test reads it back through
     * findAll(CallRecord.class).
     */
    private static final String CALLS = "com_duowan_meow_bean_CallRecord";

    /**
     * Registers a receiver for the given actions and returns the list it fills; callers check the
     * list after sending, and the receiver stays registered.
     */
    private List<Intent> localBroadcasts(String... actions) {
        final List<Intent> got = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    @Test
    public void alarmStartsServiceThatReportsStatusAndStops() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // The alarm is already scheduled when the test starts: first run 60 s after now on the
        // elapsed-realtime clock, then every 600 s.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());
        assertEquals(600000, alarm.getIntervalMs());
        signIn("61001", 1);
        // The server record starts offline, so online being true afterwards shows that the report
        // arrived.
        server.addUser("61001", 1, false);
        alarms.fireAlarm(alarm);
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(AutoCheckService.class.getName(), started.getComponent().getClassName());
        int from = requestCount();
        // The service is built from the intent the alarm started; the test waits until it stops
        // itself after exactly one reportStatus request.
        final ServiceController<AutoCheckService> service = Robolectric.buildService(AutoCheckService.class, started)
                .create().startCommand(0, 1);
        waitFor("stop", () -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(Arrays.asList("/user/reportStatus.do"), requestsSince(from));
        assertTrue(server.user("61001").online);
    }

    private LocationService location() {
        return LocationService.getInstance(app());
    }

    /**
     * Stages a last known GPS location at 30, 120 and the address that the LocationClient's
     * geocoder returns for it.
     */
    private void fix(String province, String city, String district, String code) throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30);
        here.setLongitude(120);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address address = new Address(Locale.CHINA);
        address.setAdminArea(province);
        address.setLocality(city);
        address.setSubLocality(district);
        address.setPostalCode(code);
        LocationClient client = (LocationClient) getField(location(), "mLocationClient");
        shadowOf(client.getGeocoder()).setFromLocation(Arrays.asList(address));
    }

    @Test
    public void locationReportsCityTenSecondsAfterStart() throws Exception {
        signIn("61002", 1);
        fix("广东省", "深圳市", "南山区", "518000");
        int from = requestCount();
        // Nothing changes at 9 s; at 10 s the lookup runs and the postal code is sent as the city
        // parameter.
        idleFor(9000);
        assertEquals("火星", location().getAddress());
        idleFor(1000);
        waitFor("city", () -> "518000".equals(server.user("61002").city));
        assertEquals(Arrays.asList("/user/reset.do?city=518000"), requestsSince(from));
        // The address shown is province followed by city.
        assertEquals("广东省深圳市", location().getAddress());
    }

    @Test
    public void locationRetriesWithoutFixAndReportsOnlyWhenSignedIn() throws Exception {
        int from = requestCount();
        // Not signed in and no location yet, so after 10 s the address keeps its default value.
        idleFor(10000);
        assertEquals("火星", location().getAddress());
        fix("北京市", "北京市", "海淀区", "100080");
        // The staged location is picked up only by a retry: still the default at 189 s, set at 190
        // s, which is 180 s after the failed attempt. Because province and city are equal, the
        // district follows the province.
        idleFor(179000);
        assertEquals("火星", location().getAddress());
        idleFor(1000);
        assertEquals("北京市海淀区", location().getAddress());
        idle();
        // Signed out, so none of this sent a request.
        assertEquals(from, requestCount());

        signIn("61003", 2);
        fix("北京市", "北京市", null, "100000");
        // refresh looks up again at once; with no district the address is the province alone.
        location().refresh();
        waitFor("city", () -> "100000".equals(server.user("61003").city));
        assertEquals("北京市", location().getAddress());
    }

    @Test
    public void pushJoinAndEndBecomeLocalBroadcasts() throws Exception {
        List<Intent> got = localBroadcasts("join_channel", "end_call");
        // Action 2 becomes join_channel with the channel number as an int extra; action 3 becomes
        // end_call.
        push("{\"action\":2,\"data\":{\"channel\":7}}");
        push("{\"action\":3,\"data\":null}");
        assertEquals(2, got.size());
        assertEquals("join_channel", got.get(0).getAction());
        assertEquals(7, got.get(0).getIntExtra("channel", 0));
        assertEquals("end_call", got.get(1).getAction());
    }

    @Test
    public void pushOnlineCheckReportsStatusOtherMessagesDoNothing() throws Exception {
        signIn("61004", 2);
        server.addUser("61004", 2, false);
        List<Intent> got = localBroadcasts("join_channel", "end_call");
        int from = requestCount();
        // Empty, null, an unknown action, action 2 without data and malformed JSON produce no
        // broadcast and no request; only action 4 reports status.
        push("");
        push(null);
        push("{\"action\":9,\"data\":{\"channel\":1}}");
        push("{\"action\":2}");
        push("{action:");
        push("{\"action\":4}");
        waitFor("status", () -> server.user("61004").online);
        assertEquals(Arrays.asList("/user/reportStatus.do"), requestsSince(from));
        assertTrue(got.isEmpty());
    }

    private static SQLiteDatabase sqlite() throws Exception {
        // Reads the private db field of FinalDb to reach its SQLite handle.
        return (SQLiteDatabase) getField(DbManager.getInStance().getDb(), "db");
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<String>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex("name")));
        }
        c.close();
        return names;
    }

    @Test
    public void oldDatabaseIsUpgradedAndCompletionBroadcast() throws Exception {
        // Closes the live handle and rewrites the file as a version 4 database whose call table
        // has one obsolete column and a row. It then clears the static db in DbManager so the next
        // getInStance opens the file afresh.
        sqlite().close();
        SQLiteDatabase old = SQLiteDatabase.openDatabase(app().getDatabasePath("meow.db").getPath(), null, 0);
        old.execSQL("DROP TABLE IF EXISTS " + CALLS);
        old.execSQL("CREATE TABLE " + CALLS + " (id INTEGER PRIMARY KEY, oldcol TEXT)");
        old.execSQL("INSERT INTO " + CALLS + " (oldcol) VALUES ('x')");
        old.setVersion(4);
        old.close();
        setStatic(DbManager.class, "db", null);
        List<Intent> got = localBroadcasts("Broadcast_DBload_Complete");
        // Startup upgrades the file to version 5 and sends one completion broadcast; the call
        // table is rebuilt with the current columns and the old row is not kept.
        DbManager.getInStance().onAppStarted(app());
        idle();
        assertEquals(1, got.size());
        SQLiteDatabase db = sqlite();
        assertEquals(5, db.getVersion());
        List<String> names = columns(db, CALLS);
        assertFalse(names.contains("oldcol"));
        assertTrue(names.containsAll(Arrays.asList("id", "duration", "timestamp", "name", "sex", "userId", "icon", "type")));
        assertTrue(DbManager.getInStance().getDb().findAll(com.duowan.meow.bean.CallRecord.class).isEmpty());
    }

    @Test
    public void updateTableAddsMissingColumnOnceAndSkipsMissingTable() throws Exception {
        SQLiteDatabase db = sqlite();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + CALLS + " (id INTEGER PRIMARY KEY)");
        // A second call for the same column adds nothing; the call with true also adds its column.
        DbManager.updateTable(db, CALLS, "peerCity", false);
        DbManager.updateTable(db, CALLS, "peerCity", false);
        DbManager.updateTable(db, CALLS, "rings", true);
        List<String> names = columns(db, CALLS);
        assertEquals(1, names.stream().filter("peerCity"::equals).count());
        assertTrue(names.contains("rings"));
        // For a missing table, updateTable does nothing and creates no table.
        DbManager.updateTable(db, "NoSuchTable", "x", true);
        assertTrue(columns(db, "NoSuchTable").isEmpty());
        assertNull(DbManager.getInStance().getDb().findDbModelBySQL("SELECT name FROM sqlite_master WHERE name = 'NoSuchTable'"));

        db.execSQL("CREATE TABLE Accounts (username TEXT)");
        // The existence check matches whole column names and ignores case: name is added beside
        // username, and NAME is then skipped.
        DbManager.updateTable(db, "Accounts", "name", false);
        DbManager.updateTable(db, "Accounts", "NAME", false);
        assertEquals(Arrays.asList("username", "name"), columns(db, "Accounts"));
    }
}
