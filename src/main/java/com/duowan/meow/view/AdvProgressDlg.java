/*
 * A ProgressDialog that calls a listener when it has been showing longer than a set time. show
 * posts a delayed check on a main-thread handler, and dismiss removes it. setTimeOut has to be
 * called before show, because show only starts the timer when a listener is set.
 */
package com.duowan.meow.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A progress dialog that tells its listener when it has been showing for too long.
 */
public class AdvProgressDlg extends ProgressDialog {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mTimeOut;
    private OnTimeOutListener mTimeOutListener;

    private final Runnable mTimeOutRun = new Runnable() {
        @Override
        public void run() {
            // Checks isShowing again, so a dialog that is no longer visible when the delay ends
            // does not report a timeout.
            if (isShowing() && mTimeOutListener != null) {
                mTimeOutListener.onTimeOut(AdvProgressDlg.this);
            }
        }
    };

    public interface OnTimeOutListener {
        void onTimeOut(AdvProgressDlg dialog);
    }

    public AdvProgressDlg(Context context) {
        super(context);
    }

    /**
     * timeOut is the delay in milliseconds given to postDelayed; a null listener means show starts
     * no timer.
     */
    public void setTimeOut(long timeOut, OnTimeOutListener listener) {
        mTimeOut = timeOut;
        mTimeOutListener = listener;
    }

    @Override
    public void show() {
        super.show();
        if (mTimeOutListener != null) {
            // Removing before posting makes a second show restart the timer instead of queuing two
            // checks.
            mHandler.removeCallbacks(mTimeOutRun);
            mHandler.postDelayed(mTimeOutRun, mTimeOut);
        }
    }

    @Override
    public void dismiss() {
        // Cancels a pending check so the listener cannot fire after the dialog closes.
        mHandler.removeCallbacks(mTimeOutRun);
        super.dismiss();
    }
}
