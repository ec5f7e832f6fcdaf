/*
 * Passes each push broadcast's message text to PushContext and logs it, both on arrival and on
 * failure.
 */
package com.duowan.meow.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.duowan.meow.utils.Constancts;
import com.duowan.meow.utils.Logger;

import java.io.IOException;

/**
 * 接收推送服务发来的消息，交给PushContext处理
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // msg is null when the extra is missing, and it is passed on as it is.
        String msg = intent.getStringExtra(Constancts.EXTRA_KEY_PUSH_MSG);
        Logger.i("receive push:" + msg);
        try {
            PushContext.getInstance().handle(msg, context);
        } catch (IOException e) {
            Logger.e("push message not handled: " + msg, e);
        }
    }
}
