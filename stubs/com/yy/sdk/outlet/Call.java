// Stand-in for the voice-call SDK: one side of a call between two MobileSdk instances of this JVM.
package com.yy.sdk.outlet;

import android.os.Handler;
import android.os.Looper;

import com.yy.sdk.call.data.CallDetails;
import com.yy.sdk.call.data.CallDetails.CallEndCause;
import com.yy.sdk.call.data.CallDirection;
import com.yy.sdk.call.data.CallType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Call {

    interface Event {
        void fire(CallListener listener, Call call);
    }

    private final MobileSdk mSdk;
    private final int mId;
    private final CallType mType;
    private final CallDirection mDirection;
    private final String mRemoteUserId;
    private final CallDetails mDetails = new CallDetails();
    private final List<CallListener> mListeners = new CopyOnWriteArrayList<CallListener>();

    // The following are guarded by MobileSdk.LOCK.
    Call mPeer;
    boolean mAnswered;
    boolean mEnded;

    Call(MobileSdk sdk, int id, CallType type, CallDirection direction, String remoteUserId) {
        mSdk = sdk;
        mId = id;
        mType = type;
        mDirection = direction;
        mRemoteUserId = remoteUserId;
    }

    int getId() {
        return mId;
    }

    public void addCallListener(CallListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeCallListener(CallListener listener) {
        mListeners.remove(listener);
    }

    public CallType getCallType() {
        return mType;
    }

    public CallDirection getDirection() {
        return mDirection;
    }

    public String getRemoteUserId() {
        return mRemoteUserId;
    }

    public CallDetails getDetails() {
        return mDetails;
    }

    public AudioController getAudioController() {
        return new AudioController(mSdk.getContext());
    }

    public VideoController getVideoController() {
        return new VideoController();
    }

    /** Answers an incoming call that is still ringing: both sides get onCallAccept, then onCallEstablished. */
    public void answer(CallType type) {
        synchronized (MobileSdk.LOCK) {
            if (mDirection != CallDirection.INCOMING || mAnswered || mEnded
                    || mPeer == null || mPeer.mEnded) {
                return;
            }
            mAnswered = true;
            mPeer.mAnswered = true;
            Event accepted = (l, c) -> {
                l.onCallAccept(c);
                l.onCallEstablished(c);
            };
            mPeer.post(accepted);
            post(accepted);
        }
    }

    /** Ends this side and tells only the other side. Does nothing once the call has ended. */
    public void hangup(HangupReason reason) {
        synchronized (MobileSdk.LOCK) {
            if (mEnded) {
                return;
            }
            Call peer = mPeer;
            end(CallEndCause.HUNG_UP, 0);
            if (peer == null || peer.mEnded) {
                return;
            }
            if (!mAnswered && mDirection == CallDirection.INCOMING) {
                peer.end(CallEndCause.REJECTED, 0);
                peer.post((l, c) -> l.onCallReject(c));
            } else {
                peer.end(CallEndCause.HUNG_UP, 0);
                peer.post((l, c) -> l.onCallRemoteEnd(c));
            }
        }
    }

    /** Ends both sides with NO_ANSWER if the call is still ringing. */
    void endIfUnanswered() {
        synchronized (MobileSdk.LOCK) {
            if (mAnswered || mEnded) {
                return;
            }
            for (Call side : new Call[] {this, mPeer}) {
                side.end(CallEndCause.NO_ANSWER, 0);
                side.post((l, c) -> l.onCallEnd(c));
            }
        }
    }

    /** Marks this side ended; called with MobileSdk.LOCK held. */
    void end(CallEndCause cause, int failCode) {
        mEnded = true;
        mDetails.setEnded(cause, failCode);
        mSdk.removeCall(this);
    }

    /** Delivers an event on the main looper to the listeners registered when it runs. */
    void post(final Event event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (CallListener listener : mListeners) {
                event.fire(listener, Call.this);
            }
        });
    }

    @Override
    public String toString() {
        return "Call(id=" + mId + ", " + mDirection + ", remote=" + mRemoteUserId + ")";
    }
}
