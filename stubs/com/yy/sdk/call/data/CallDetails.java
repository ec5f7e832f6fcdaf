// Stand-in for the voice-call SDK: how a call ended (cause and failure code).
package com.yy.sdk.call.data;

public class CallDetails {

    public enum CallEndCause {
        HUNG_UP, BUSY, NO_ANSWER, REJECTED, FAILURE
    }

    public static class CallFail {
        public int mFailCode;

        public CallFail(int failCode) {
            mFailCode = failCode;
        }

        @Override
        public String toString() {
            if (mFailCode == 0) {
                return "CallFail(none)";
            }
            return "CallFail(code=" + mFailCode + ")";
        }
    }

    private volatile CallEndCause mEndCause;
    private volatile CallFail mError = new CallFail(0);

    public CallEndCause getEndCause() {
        return mEndCause;
    }

    public CallFail getError() {
        return mError;
    }

    public void setEnded(CallEndCause cause, int failCode) {
        mEndCause = cause;
        mError = new CallFail(failCode);
    }
}
