/*
 * Opens CallActivity for the incoming call that the push payload describes.
 */
package com.duowan.meow.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.duowan.meow.CallActivity;

/**
 * 接收到来电的操作
 * 
 * 
 */
public class IncomingStrategy implements PushStrategy {

    @Override
    public void handleMsg(PushRespond respond, Context context) {
        IncomingBean bean = respond.convert(IncomingBean.class);
        // 启动通话界面
        if (bean != null) {
            Intent it = new Intent(context, CallActivity.class);
            Bundle bun = new Bundle();
            bun.putSerializable("called_object", bean.getCallParty());
            it.putExtras(bun);
            // callId must hold a decimal integer; a null or non-numeric id makes parseInt throw
            // before the activity starts.
            it.putExtra("call_id", Integer.parseInt(bean.getCallId()));
            it.putExtra("doCall", false);
            // NEW_TASK is needed because the context passed in need not be an activity.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        }
    }
}
