/*
 * Drives CallActivity through outgoing, incoming, answered, rejected, cancelled, busy, unanswered
 * and failed calls. A second MobileSdk in the same JVM acts as the other phone, and the shared
 * server records requests and ringoff reports. Each test first calls phones, which marks every
 * known server user offline so a match call can reach only the chosen peer, signs in the local
 * user and starts the peer, whose incoming-call broadcasts land in rings. ringing turns the oldest
 * broadcast into a Call kept in peerCall, so the test can answer, hang up or read its end cause.
 * nextRingoff reads reports in order from the index seen.
 */
package com.duowan.meow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.duowan.meow.bean.CallRecord;
import com.duowan.meow.bean.RejectCount;
import com.duowan.meow.db.DbManager;
import com.duowan.meow.utils.Utils;
import com.yy.sdk.call.data.CallDetails.CallEndCause;
import com.yy.sdk.call.data.CallType;
import com.yy.sdk.outlet.Call;
import com.yy.sdk.outlet.CallListener;
import com.yy.sdk.outlet.HangupReason;
import com.yy.sdk.outlet.MobileSdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import server.MeowServer;

/** CallActivity reads the time from Robolectric's clock, so the call timer follows idleFor. */
@Config(instrumentedPackages = "com.duowan.meow.CallActivity")
public class CallTest extends MeowTestBase {
    /**
     * Incoming-call broadcasts sent by the peer phone's SDK; ringing takes them oldest first.
     */
    private final List<Intent> rings = new ArrayList<Intent>();
    /**
     * The other party's side of the current call, set by ringing or incoming, or directly in
     * pushOpensIncomingCallAndEndsIt. Tests use it to answer or hang up as the peer and to read
     * how the call ended for it.
     */
    private Call peerCall;
    /**
     * Index of the next ringoff report this test has not read yet; nextRingoff advances it.
     */
    private int seen;

    /** Sounds of a minute: a looping ring does not wrap within the 50 s that an unanswered call rings. */
    @Before
    public void sounds() {
        // Each of the three sounds is registered under the same URI form that raw builds, with a
        // 60000 ms duration.
        for (int id : new int[] {R.raw.ring_out, R.raw.ring_incoming, R.raw.end}) {
            ShadowMediaPlayer.addMediaInfo(raw(id), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // The server is static and shared by all tests, so reports left by earlier tests are
        // skipped by starting past them.
        seen = server.ringoffs().size();
    }

    private static DataSource raw(int id) {
        // sound compares the player's data source with this value, so it must be built the same
        // way the app builds its sound URI.
        return DataSource.toDataSource("android.resource://com.duowan.meow/" + id);
    }

    private static DataSource sound(CallActivity a) throws Exception {
        // Reaches the activity's private mAudioPlayer and that object's private mPlayer by
        // reflection.
        MediaPlayer player = (MediaPlayer) getField(getField(a, "mAudioPlayer"), "mPlayer");
        // Returns null when there is no player or it is not playing, so assertNull(sound(a))
        // checks that the screen is silent.
        return player != null && player.isPlaying() ? shadowOf(player).getDataSource() : null;
    }

    /** Signs me in with nobody else online, then starts the other phone. */
    private MobileSdk phones(String me, String peer) throws Exception {
        synchronized (server) {
            // Every user from earlier tests goes offline, so a call matched by tag cannot find
            // anyone but the peer started below.
            for (Object user : ((Map<?, ?>) getField(server, "users")).values()) {
                ((MeowServer.User) user).online = false;
            }
        }
        // The local user signs in with sex 2, and the peer starts with sex 1.
        signIn(me, 2);
        return otherPhone(peer, 1, rings);
    }

    private static CallActivity open(Intent intent) {
        return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
    }

    private CallActivity call(String extra, String value) {
        return open(new Intent(app(), CallActivity.class).putExtra(extra, value));
    }

    /** Waits until the other phone rings and keeps its incoming call in peerCall. */
    private Call ringing(MobileSdk other) throws Exception {
        // The call id extra falls back to 0 when the broadcast does not carry one.
        waitFor("ring", () -> !rings.isEmpty());
        return peerCall = other.getIncomingCall(rings.remove(0).getIntExtra("call_id", 0));
    }

    private CallActivity established(String me, String peer) throws Exception {
        MobileSdk other = phones(me, peer);
        CallActivity a = call("call_tag", "1");
        // The peer answers; idle then lets the activity handle the established call on the main
        // looper.
        ringing(other).answer(CallType.AUDIO_ONLY);
        idle();
        return a;
    }

    /** The other phone calls me; the screen that BgCallReceiver opens, once the caller is known. */
    private CallActivity incoming(MobileSdk other, String me) throws Exception {
        // The peer dials the local user; idle lets the app react and start the call screen.
        peerCall = other.call(CallType.AUDIO_ONLY, me);
        idle();
        // Builds the screen from the intent the app started when the call came in, instead of
        // launching it directly.
        CallActivity a = open(shadowOf(app()).getNextStartedActivity());
        // The caller's details are fetched over the network, so the test polls until the info
        // panel becomes visible.
        waitFor("caller", () -> a.findViewById(R.id.call_info).getVisibility() == View.VISIBLE);
        return a;
    }

    private Map<String, String> nextRingoff() throws Exception {
        waitFor("ringoff", () -> server.ringoffs().size() > seen);
        // Returns the report at seen and then moves seen on, so successive calls read successive
        // reports.
        return server.ringoffs().get(seen++);
    }

    private static String text(Object in, int id) {
        // Accepts a Dialog or a CallActivity; any other object makes the cast throw
        // ClassCastException.
        View v = in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((CallActivity) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static void ended(CallActivity a) {
        // Moves the looper clock 500 ms before checking isFinishing, so a finish posted with a
        // delay up to that long has already run.
        idleFor(500);
        assertTrue(a.isFinishing());
    }

    private static int image(CallActivity a, int id) {
        // Resource id the drawable was created from, so button states compare as drawable ids.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void matchCallRingsAndIsEstablishedWhenAnswered() throws Exception {
        MobileSdk other = phones("52001", "52002");
        int from = requestCount();
        CallActivity a = call("call_tag", "1");
        Call in = ringing(other);
        // Request entries hold the path and query, and the tag value 1 comes from the call_tag
        // extra passed to the screen.
        assertTrue(requestsSince(from).contains("/call/create.do?tagIds=1"));
        assertEquals("52001", in.getRemoteUserId());
        assertEquals("正在呼叫...", text(a, R.id.status_text));
        // While the peer rings, the outgoing ring sound is playing.
        assertEquals(raw(R.raw.ring_out), sound(a));

        in.answer(CallType.AUDIO_ONLY);
        idle();
        // The activity reads Robolectric's clock, so 2000 ms of looper time makes the timer show
        // two seconds.
        idleFor(2000);
        assertEquals("通话中", text(a, R.id.status_text));
        assertEquals("00:02", text(a, R.id.timer_text));
        assertEquals(View.VISIBLE, a.findViewById(R.id.timer_text).getVisibility());
        // Once the call is established, the flipper shows its second child.
        assertEquals(1, ((ViewFlipper) a.findViewById(R.id.viewFlipper)).getDisplayedChild());
        assertNull(sound(a));
    }

    @Test
    public void muteAndSpeakerSwitchImagesAndAudio() throws Exception {
        CallActivity a = established("52011", "52012");
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Each button toggles. The first pair of clicks turns mute and speaker on with the pressed
        // images, and the second pair turns both off with the normal images.
        a.findViewById(R.id.mutBtn).performClick();
        a.findViewById(R.id.speakerBtn).performClick();
        assertEquals(R.drawable.btn_mute_p, image(a, R.id.mutBtn));
        assertEquals(R.drawable.btn_loudspeaker_p, image(a, R.id.speakerBtn));
        assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn());
        a.findViewById(R.id.mutBtn).performClick();
        a.findViewById(R.id.speakerBtn).performClick();
        assertEquals(R.drawable.btn_mute_n, image(a, R.id.mutBtn));
        assertEquals(R.drawable.btn_loudspeaker_n, image(a, R.id.speakerBtn));
        assertFalse(audio.isMicrophoneMute() || audio.isSpeakerphoneOn());
    }

    @Test
    public void hangUpReportsSavesRecordAndCloses() throws Exception {
        CallActivity a = established("52021", "52022");
        final List<Intent> updates = new ArrayList<Intent>();
        // The receiver is registered before the hang-up so that it sees the update_record
        // broadcast the hang-up causes.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter("update_record"));
        // Three seconds of looper time before hanging up give the reported duration of 3.
        idleFor(3000);
        a.findViewById(R.id.hangupBtn).performClick();
        Map<String, String> report = nextRingoff();
        assertEquals("0", report.get("endState"));
        assertEquals("3", report.get("duration"));
        // This outgoing call reports direction 1, and the local user is named as the one who hung
        // up.
        assertEquals("1", report.get("direction"));
        assertEquals("52021", report.get("hangoffOperator"));
        assertEquals("52022", report.get("peerUserId"));
        CallRecord record = DbManager.getInStance().getDb().findAll(CallRecord.class).get(0);
        assertEquals(1, record.getType());
        assertEquals("52022", record.getUserId());
        assertEquals(CallEndCause.HUNG_UP, peerCall.getDetails().getEndCause());
        // The end sound is already playing right after the hang-up, before the screen closes.
        assertEquals(raw(R.raw.end), sound(a));
        idle();
        // idle delivers the local broadcast; exactly one update_record is expected.
        assertEquals(1, updates.size());
        ended(a);
    }

    @Test
    public void matchCallWithoutReachablePeerEnds() throws Exception {
        // With the peer's SDK stopped and the peer offline at the server, a match call finds
        // nobody, and the report carries endState 10.
        phones("52031", "52032").stop();
        server.user("52032").online = false;
        CallActivity a = call("call_tag", "1");
        waitFor("no match", () -> "当前没有在线用户，请稍后再试".equals(toastText()));
        assertEquals("10", nextRingoff().get("endState"));
        ended(a);

        // The peer is online at the server again, but its SDK stays stopped. The call now fails
        // with the offline toast and endState 20.
        server.user("52032").online = true;
        a = call("call_tag", "1");
        waitFor("offline", () -> "被叫用户不在线".equals(toastText()));
        assertEquals("20", nextRingoff().get("endState"));
        ended(a);
    }

    @Test
    public void callBackCallsThatUser() throws Exception {
        MobileSdk other = phones("52041", "52042");
        int from = requestCount();
        CallActivity a = call("call_p2pid", "52042");
        assertEquals("正在呼叫...", text(a, R.id.status_text));
        ringing(other).answer(CallType.AUDIO_ONLY);
        idle();
        // A call by user id goes to callByP2P.do with that id, instead of create.do with tags.
        assertTrue(requestsSince(from).contains("/call/callByP2P.do?peerUserId=52042"));
        assertEquals("通话中", text(a, R.id.status_text));
    }

    @Test
    public void incomingCallRingsShowsCallerAndIsAnswered() throws Exception {
        MobileSdk other = phones("52051", "52052");
        // The caller's count is set to 4 on the server, and the screen's defriend_text must show
        // it.
        server.user("52052").evilNum = 4;
        int from = requestCount();
        CallActivity a = incoming(other, "52051");
        assertTrue(requestsSince(from).contains("/user/get.do?userId=52052"));
        assertEquals("匿名来电中...", text(a, R.id.status_text));
        // The caller was started with sex 1, which the screen shows as its sex label.
        assertEquals("女", text(a, R.id.sex_text));
        assertEquals("4", text(a, R.id.defriend_text));
        assertEquals(raw(R.raw.ring_incoming), sound(a));
        a.agreeClk(null);
        idle();
        assertEquals("通话中", text(a, R.id.status_text));
        assertNull(sound(a));
    }

    private long prompts() {
        long n = 0;
        for (Toast toast : shadowOf(app()).getShownToasts()) {
            // Counts every toast shown so far whose vertical margin is exactly 0.63f. The float is
            // compared by equality, so only toasts given that exact literal are counted.
            n += toast.getVerticalMargin() == 0.63f ? 1 : 0;
        }
        return n;
    }

    @Test
    public void rejectCountsCallerAndPromptsOnceAtThree() throws Exception {
        MobileSdk other = phones("52061", "52062");
        // Trace: the stored reject count goes 1, 2, 3 and then stays at 3. The prompt count,
        // checked before each rejection, is 0 for the first three calls and 1 for the fourth and
        // fifth. So the prompt appears after the third rejection and never again.
        int[] counts = {1, 2, 3, 3, 3};
        int[] shown = {0, 0, 0, 1, 1};
        for (int i = 0; i < counts.length; i++) {
            CallActivity a = incoming(other, "52061");
            assertEquals(shown[i], prompts());
            a.rejectClk(null);
            idle();
            assertEquals(CallEndCause.REJECTED, peerCall.getDetails().getEndCause());
            assertEquals(counts[i], DbManager.getInStance().getDb().findById("52062", RejectCount.class).getCount());
            ended(a);
        }
        // Only the first of the five reports is read: it carries endState 1 and direction 0, where
        // the outgoing calls above report direction 1.
        Map<String, String> report = nextRingoff();
        assertEquals("1", report.get("endState"));
        assertEquals("0", report.get("direction"));
    }

    @Test
    public void otherPhoneRejectsOutgoingCall() throws Exception {
        MobileSdk other = phones("52071", "52072");
        CallActivity a = call("call_tag", "1");
        ringing(other).hangup(HangupReason.NORMAL);
        idle();
        assertEquals("对方拒接", toastText());
        // When the peer rejects, the peer's id is reported as the one who hung up.
        assertEquals("52072", nextRingoff().get("hangoffOperator"));
        ended(a);
    }

    @Test
    public void callerHangsUpIncomingCall() throws Exception {
        MobileSdk other = phones("52081", "52082");
        CallActivity a = incoming(other, "52081");
        peerCall.hangup(HangupReason.NORMAL);
        idle();
        assertEquals("对方挂断", toastText());
        ended(a);

        // A second incoming call's screen is taken through its whole lifecycle to destroy without
        // being answered, and the latest wake lock must then be released.
        other.call(CallType.AUDIO_ONLY, "52081");
        idle();
        Robolectric.buildActivity(CallActivity.class, shadowOf(app()).getNextStartedActivity())
                .setup().pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void evilCountTapBlocksCallerOnce() throws Exception {
        MobileSdk other = phones("52091", "52092");
        CallActivity a = incoming(other, "52091");
        int from = requestCount();
        a.findViewById(R.id.defriend_text).performClick();
        // The block is recorded off the main thread, so the test polls Utils.isEvil until it
        // holds.
        waitFor("blocked", () -> Utils.isEvil(app(), "52092"));
        assertEquals("1", text(a, R.id.defriend_text));
        assertEquals(1, server.user("52092").evilNum);
        // A second tap only shows a toast, and the request list proves that exactly one shield
        // request was sent.
        a.findViewById(R.id.defriend_text).performClick();
        idleFor(200);
        assertEquals("已拉黑", toastText());
        assertEquals(List.of("/call/shield.do?peerUserId=52092&opr=1"), requestsSince(from));

        // Roles swap: 52092 now signs in here and 52091 runs as the other phone. Neither a direct
        // call nor a match call reaches the blocker, so its broadcast list stays empty.
        signIn("52092", 1);
        List<Intent> blockerRings = new ArrayList<Intent>();
        otherPhone("52091", 2, blockerRings);
        call("call_p2pid", "52091");
        waitFor("refused", () -> "对方已拒绝你的来电".equals(toastText()));
        call("call_tag", "1");
        waitFor("no match", () -> "当前没有在线用户，请稍后再试".equals(toastText()));
        assertTrue(blockerRings.isEmpty());
    }

    @Test
    public void incomingCallAlreadyGoneClosesTheScreen() throws Exception {
        MobileSdk other = phones("52151", "52152");
        // The peer hangs up before the screen opens, so the screen must report the missing call
        // and finish.
        other.call(CallType.AUDIO_ONLY, "52151").hangup(HangupReason.NORMAL);
        idle();
        CallActivity a = open(shadowOf(app()).getNextStartedActivity());
        assertEquals("background call not exist!", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // A screen told not to call finishes at once without playing any sound.
        Intent noCall = new Intent(app(), CallActivity.class).putExtra("doCall", false);
        a = open(noCall);
        assertTrue(a.isFinishing());
        assertNull(sound(a));
        // With the app's own SDK stopped, even an intent that carries call id 7 makes the screen
        // finish.
        app().mMobileSdk.stop();
        assertTrue(open(noCall.putExtra("call_id", 7)).isFinishing());
    }

    @Test
    public void backDuringCallConfirmsThenHangsUp() throws Exception {
        CallActivity a = established("52101", "52102");
        a.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("你正在通话中\n确定要中止通话吗？", text(dialog, R.id.title));
        dialog.findViewById(R.id.positiveButton).performClick();
        Map<String, String> report = nextRingoff();
        assertEquals("0", report.get("endState"));
        assertEquals("52101", report.get("hangoffOperator"));
        assertEquals(CallEndCause.HUNG_UP, peerCall.getDetails().getEndCause());
        ended(a);
    }

    @Test
    public void mobileDataDialogCancelEndsCall() throws Exception {
        MobileSdk other = phones("52111", "52112");
        // Mobile data is allowed only after asking; together with an active mobile network below,
        // this makes the screen show the data-mode dialog.
        app().getSharedPreferences("Preferences", 0).edit().putBoolean("nowifi_allowed", false).commit();
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                        true, NetworkInfo.State.CONNECTED));
        CallActivity a = incoming(other, "52111");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("您当前处在流量模式，是否继续通话？", text(dialog, R.id.title));
        // Choosing cancel rejects the incoming call, and the local user is reported as the one who
        // hung up.
        dialog.findViewById(R.id.negativeButton).performClick();
        idle();
        assertEquals(CallEndCause.REJECTED, peerCall.getDetails().getEndCause());
        assertEquals("52111", nextRingoff().get("hangoffOperator"));
        ended(a);
    }

    @Test
    public void pushOpensIncomingCallAndEndsIt() throws Exception {
        MobileSdk other = phones("52121", "52122");
        peerCall = other.call(CallType.AUDIO_ONLY, "52121");
        idle();
        // Only the call id is taken from the started intent; the screen itself is opened from the
        // intent the push causes.
        int id = shadowOf(app()).getNextStartedActivity().getIntExtra("call_id", 0);
        // A push with action 1 carries the call id as a string and the caller's id and sex, and it
        // makes the app start the call screen.
        push("{\"action\":1,\"data\":{\"callId\":\"" + id + "\",\"callParty\":{\"userId\":\"52122\",\"sex\":1}}}");
        CallActivity a = open(shadowOf(app()).getNextStartedActivity());
        assertEquals("匿名来电中...", text(a, R.id.status_text));
        // A push with action 3 ends the ringing call, which the peer then sees as rejected.
        push("{\"action\":3}");
        assertEquals(CallEndCause.REJECTED, peerCall.getDetails().getEndCause());
        assertEquals("0", nextRingoff().get("direction"));
        ended(a);
    }

    /** The call SDK ends this side of the call with that cause. */
    private static void sdkEnds(CallActivity a, CallEndCause cause) throws Exception {
        // Marks the activity's own call ended with the cause and passes 0 as the second argument,
        // then calls the activity's private listener directly, without going through the network.
        Call call = (Call) getField(a, "mCall");
        call.getDetails().setEnded(cause, 0);
        ((CallListener) getField(a, "mCallListener")).onCallEnd(call);
    }

    @Test
    public void endStateFollowsCallStateAndCause() throws Exception {
        MobileSdk other = phones("52131", "52132");
        MobileSdk third = otherPhone("52133", 2, new ArrayList<Intent>());
        // A third phone keeps the peer busy, so the next call gets the busy toast and endState 22.
        // rings is cleared of the broadcast that the busy call caused.
        Call busy = third.call(CallType.AUDIO_ONLY, "52132");
        rings.clear();
        CallActivity a = call("call_p2pid", "52132");
        waitFor("busy", () -> "对方正忙".equals(toastText()));
        assertEquals("22", nextRingoff().get("endState"));
        ended(a);
        busy.hangup(HangupReason.NORMAL);

        a = call("call_p2pid", "52132");
        ringing(other);
        // Cancelling while the peer rings reports endState 1, with the local user as the one who
        // hung up.
        a.cancelClk(null);
        Map<String, String> report = nextRingoff();
        assertEquals("1", report.get("endState"));
        assertEquals("52131", report.get("hangoffOperator"));
        ended(a);

        a = call("call_p2pid", "52132");
        ringing(other);
        // Fifty seconds of looper time with no answer end the call as NO_ANSWER, which gives
        // endState 2.
        idleFor(50000);
        assertEquals(CallEndCause.NO_ANSWER, peerCall.getDetails().getEndCause());
        assertEquals("无人应答", toastText());
        assertEquals("2", nextRingoff().get("endState"));
        ended(a);

        a = call("call_p2pid", "52132");
        ringing(other).answer(CallType.AUDIO_ONLY);
        idle();
        // An established call that the SDK ends with FAILURE reports endState 21.
        sdkEnds(a, CallEndCause.FAILURE);
        assertEquals("21", nextRingoff().get("endState"));
        ended(a);
    }
}
