// Stand-in for the voice-call SDK: a device and a call server in one, i.e. an in-process switch
// between the MobileSdk instances started in this JVM (uid -> started MobileSdk).
package com.yy.sdk.outlet;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.yy.sdk.call.data.CallDetails.CallEndCause;
import com.yy.sdk.call.data.CallDirection;
import com.yy.sdk.call.data.CallType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MobileSdk {
    public static final String ACTION_INCOMING_CALL = "com.yy.sdk.meow.BG_INCOMING_CALL";
    /** Failure code of a call to a user who is not online. */
    public static final int FAIL_NOT_ONLINE = 10496;
    /** A call not answered within this span (CallActivity's own countdown) ends with NO_ANSWER. */
    static final long NO_ANSWER_MS = 50000;

    static final Object LOCK = new Object();
    private static final Map<String, MobileSdk> SWITCH = new HashMap<String, MobileSdk>();
    private static int sNextCallId = 1;

    private final Context mContext;
    private String mUid;
    /** This side's calls that have not ended, by call id. */
    private final Map<Integer, Call> mCalls = new HashMap<Integer, Call>();

    public MobileSdk(Context ctx) {
        mContext = ctx;
    }

    Context getContext() {
        return mContext;
    }

    /** Joins the switch as uid (a restart with another uid leaves the switch first). */
    public void start(String uid) {
        synchronized (LOCK) {
            if (mUid != null && mUid.equals(uid)) {
                return;
            }
            if (mUid != null) {
                stop();
            }
            mUid = uid;
            SWITCH.put(uid, this);
        }
    }

    /** Hangs up this side's calls (telling the other sides) and leaves the switch. */
    public void stop() {
        synchronized (LOCK) {
            for (Call call : new ArrayList<Call>(mCalls.values())) {
                call.hangup(HangupReason.NORMAL);
            }
            if (mUid != null && SWITCH.get(mUid) == this) {
                SWITCH.remove(mUid);
            }
            mUid = null;
        }
    }

    public boolean isStarted() {
        synchronized (LOCK) {
            return mUid != null;
        }
    }

    /** Places a call to uid; null only when this MobileSdk is not started. */
    public Call call(CallType type, String uid) {
        MobileSdk callee;
        Call incoming;
        Call outgoing;
        synchronized (LOCK) {
            if (mUid == null) {
                return null;
            }
            outgoing = new Call(this, sNextCallId++, type, CallDirection.OUTGOING, uid);
            callee = SWITCH.get(uid);
            if (callee == null) {
                outgoing.end(CallEndCause.FAILURE, FAIL_NOT_ONLINE);
                outgoing.post((l, c) -> l.onCallEnd(c));
                return outgoing;
            }
            if (!callee.mCalls.isEmpty()) {
                outgoing.end(CallEndCause.BUSY, 0);
                outgoing.post((l, c) -> l.onCallEnd(c));
                return outgoing;
            }
            incoming = new Call(callee, sNextCallId++, type, CallDirection.INCOMING, mUid);
            outgoing.mPeer = incoming;
            incoming.mPeer = outgoing;
            mCalls.put(outgoing.getId(), outgoing);
            callee.mCalls.put(incoming.getId(), incoming);
            outgoing.post((l, c) -> l.onCallAlerting(c));
        }
        callee.ring(incoming);
        new Handler(Looper.getMainLooper()).postDelayed(outgoing::endIfUnanswered, NO_ANSWER_MS);
        return outgoing;
    }

    /** The incoming call with that id while it has not ended, else null. */
    public Call getIncomingCall(int callId) {
        synchronized (LOCK) {
            Call call = mCalls.get(callId);
            if (call != null && call.getDirection() == CallDirection.INCOMING) {
                return call;
            }
            return null;
        }
    }

    void removeCall(Call call) {
        synchronized (LOCK) {
            if (mCalls.get(call.getId()) == call) {
                mCalls.remove(call.getId());
            }
        }
    }

    /** Tells the app of this side about an incoming call through its own context. */
    private void ring(Call incoming) {
        Intent intent = new Intent(ACTION_INCOMING_CALL);
        intent.putExtra("call_id", incoming.getId());
        mContext.sendBroadcast(intent);
    }
}
