/*
 * Ends a call by sending a local end_call broadcast. It never reads the push payload, so
 * PushContext passes null for it.
 */
package com.duowan.meow.push;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 *通话结束的具体操作
 *
 */
public class EndStrategy implements PushStrategy{

    @Override
    public void handleMsg(PushRespond respond, Context context) {
        Intent it = new Intent("end_call");
        LocalBroadcastManager.getInstance(context).sendBroadcast(it);
    }

}
