package com.duowan.meow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.duowan.meow.application.MeowApp;
import com.duowan.meow.utils.Logger;

/**
 * 广播接收器（用于接收后台呼叫广播）
 */
public class BgCallReceiver extends BroadcastReceiver {

    /**
     * Acts only on the background incoming-call action and ignores every other action.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i("receive broadcast:" + intent.getAction());
        if ("com.yy.sdk.meow.BG_INCOMING_CALL".equals(intent.getAction())) {
            Bundle bd = intent.getExtras();
            int callId = bd.getInt("call_id");
            Logger.d("broadcast call id = " + callId);
            Intent it = null;

            // A call_id of 0, which is also what getInt returns for an absent key, opens nothing.
            if (callId != 0) {
                it = new Intent(context, CallActivity.class);
                it.putExtra("call_id", callId);

            }

            if (it != null) {
                // When the SDK reports it has not started, loginCall runs before the call screen
                // is opened.
                if (!MeowApp.getInstance().mMobileSdk.isStarted()) {
                    MeowApp.getInstance().loginCall();
                }

                // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP with
                // SINGLE_TOP brings an existing CallActivity forward with this intent instead of
                // stacking another one.
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                it.putExtra("doCall", false);
                context.startActivity(it);
            }
        }
    }

}
